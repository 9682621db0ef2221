/*
 * Turns incoming push messages into Broadcaster events. A message with a notification part
 * triggers post-login when its action begins with "post_login". Otherwise it becomes a ShowPush
 * event if its title or body has text. A data-only message is matched on the exact action value,
 * either "post_login" or "cancel_change_device_request"; other actions are ignored. New tokens are
 * only logged.
 */
package it.norrezo.android.ticketappy

import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import it.norrezo.android.appengine.library.common.Broadcaster
import java.util.HashMap

class MessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        Log.d("RemoteMessage", "is $remoteMessage")

        if (remoteMessage.notification != null) {
            val notificationTitle = remoteMessage.notification!!.title
            val notificationBody = remoteMessage.notification!!.body
            val url = remoteMessage.data["url"]
            val invoiceId = remoteMessage.data["invoice_id"]

            // This is a prefix match here, while the data-only branch below needs the exact value.
            if (remoteMessage.data["action"]?.startsWith("post_login") == true) {
                Broadcaster.send("Notification_PerformPostLogin", null)
            } else if (!(notificationTitle.isNullOrBlank() && notificationBody.isNullOrBlank())) {
                // Only non-null values become keys. For example, title "" with body "Hi" yields a
                // map holding title "" and body "Hi", with no url or invoice_id entries.
                val data = HashMap<String, Any>()
                notificationTitle?.let {
                    data["title"] = it
                }
                notificationBody?.let {
                    data["body"] = it
                }
                url?.let {
                    data["url"] = it
                }
                invoiceId?.let {
                    data["invoice_id"] = it
                }
                Broadcaster.send("Notification_ShowPush", data)
            }
        } else {
            // handle data messages
            if (remoteMessage.data.isNotEmpty() && remoteMessage.data["action"] != null) {
                if (remoteMessage.data["action"] == "post_login") {
                    Broadcaster.send("Notification_PerformPostLogin", null)
                } else if (remoteMessage.data["action"] == "cancel_change_device_request") {
                    Broadcaster.send("Notification_OtherDeviceCanceled", null)
                }
            }
        }
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // The token is written to the debug log only; nothing else here uses it.
        Log.d("MESSAGING", "received new token: $token")
    }

}
