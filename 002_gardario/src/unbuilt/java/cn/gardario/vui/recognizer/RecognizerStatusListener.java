/*
 * Status callback for the recognizer, bound to a RecognizerTalk; it declares no handlers of its
 * own.
 */
package cn.gardario.vui.recognizer;

import cn.gardario.proguard.RecognizerStatusCallback;

class RecognizerStatusListener
  implements RecognizerStatusCallback
{
  final RecognizerTalk talk;

  RecognizerStatusListener(RecognizerTalk talk)
  {
    this.talk = talk;
  }
}
