/*
 * A Handler that, in mode 0, shows a toast made of the app_main string, a colon and the message
 * bundle's "text" value. Any other mode falls back to the default Handler behaviour.
 */
package app.util;

import android.os.Handler;
import android.os.Message;

import com.obdefen.manager.R;

public final class MessageHandler extends Handler {
    public final int mode;

    public MessageHandler(int mode) {
        super();
        this.mode = mode;
    }

    @Override
    public void handleMessage(Message msg) {
        int mode = this.mode;
        switch (mode) {
            case 0:
                AppUtils.showToast(AppUtils.appContext,
                        AppUtils.getStringSafe(R.string.app_main) + ": " + msg.getData().getString("text"));
                break;
            default:
                super.handleMessage(msg);
        }
    }
}
