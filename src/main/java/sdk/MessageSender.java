/*
 * Forwards messages to an Android Handler, silently dropping them when the handler is null.
 */
package sdk;

import android.os.Handler;
import android.os.Message;

public class MessageSender {
    private Handler handler;

    public MessageSender(Handler handler) {
        this.handler = handler;
    }

    public void send(Message message) {
        if (handler != null) {
            this.handler.sendMessage(message);
        }
    }
}
