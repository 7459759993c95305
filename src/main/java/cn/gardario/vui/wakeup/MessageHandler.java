/*
 * An Android Handler that passes each delivered Message to a replaceable MessageListener, and
 * drops it when none is set.
 */
package cn.gardario.vui.wakeup;

import android.os.Handler;
import android.os.Message;

/**
 * Description: 离线识别消息处理
 */
public class MessageHandler extends Handler {
    private MessageListener listener;
    
    public MessageHandler(MessageListener listener) {
        this.listener = listener;
    }
    
    public void setMessageListener(MessageListener listener) {
        this.listener = listener;
    }
        
    public void handleMessage(Message msg) {
        // Read once into a local, so a listener cleared by setMessageListener between the check
        // and the call cannot cause a null call.
        MessageListener current = listener;
        if (current != null) {
            current.onMessage(msg);
        }
    }
}
