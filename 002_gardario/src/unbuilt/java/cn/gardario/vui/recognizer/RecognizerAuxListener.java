/*
 * Auxiliary recognizer callback bound to a RecognizerTalk; it declares no handlers of its own.
 */
package cn.gardario.vui.recognizer;

import cn.gardario.proguard.RecognizerAuxCallback;

class RecognizerAuxListener
  implements RecognizerAuxCallback
{
  final RecognizerTalk talk;

  RecognizerAuxListener(RecognizerTalk talk)
  {
    this.talk = talk;
  }
}
