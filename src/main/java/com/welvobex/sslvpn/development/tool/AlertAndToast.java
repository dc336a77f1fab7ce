/*
 * Shows pop-up feedback: a centered long toast, single-button alerts, and an ok/cancel alert that
 * reports the choice through a Handler. The two close alerts pick their form from
 * GlobalApp.isShowUploadLog(). When it is true they use SPPopupMsgBox with a close button and a
 * log-upload button, and its negative-dismiss callback uploads logcat using the stored login
 * server, port and username. Otherwise they build an AlertDialog that only its button can close.
 * Handler messages carry only a what code.
 */
package com.welvobex.sslvpn.development.tool;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.esg360.vpnclient.R;
import com.freerdp.freerdpcore.application.GlobalApp;
import com.secure.comm.utils.SPLogUtil;
import com.secure.comm.view.SPPopupClosedListener;
import com.secure.comm.view.SPPopupMsgBox;

/**
 * Holds no state: every method is static and works from its arguments and GlobalApp.
 */
@SuppressLint("HandlerLeak")
public class AlertAndToast {
    //this class is to deal with pop up message!

    public static void showToast(Context p_ctx, CharSequence p_msg) {
        Toast toast = Toast.makeText(p_ctx, p_msg, Toast.LENGTH_LONG);
        // With zero x and y offsets, CENTER gravity puts the toast in the middle of the screen
        // rather than at the default position.
        toast.setGravity(Gravity.CENTER, 0, 0); // center pop up
        toast.show();
    }

    public static void showAlertClose(final Context p_ctx, CharSequence p_title,
                                      CharSequence p_msg, CharSequence p_close) {
        // In this branch p_ctx is dereferenced for the button labels, so it must be non-null; the
        // plain branch below does nothing on a null p_ctx.
        if (GlobalApp.isShowUploadLog()) {
            SPPopupMsgBox.msgbox(p_ctx, p_title, p_msg, new SPPopupClosedListener() {
                @Override
                public void onDismissNegative(DialogInterface p_dialog) {
                    // Uses GlobalApp.log_path and the server address, port and username of
                    // GlobalApp.login_data, so login_data must be set before the popup is
                    // dismissed this way.
                    SPLogUtil.uploadLogcat(p_ctx, GlobalApp.log_path,
                            GlobalApp.login_data.server_addrs, GlobalApp.login_data.server_port,
                            GlobalApp.login_data.username, "");

                }
            }, p_ctx.getResources().getString(R.string.button_close),
                    p_ctx.getResources().getString(R.string.log_upload), null);
        } else {
            if (p_ctx != null) {
                try {
                    AlertDialog alertDialog = new AlertDialog.Builder(p_ctx).create();
                    alertDialog.setTitle(p_title);
                    alertDialog.setMessage(p_msg);
                    // Neither an outside tap nor the back key closes it, so the close button is
                    // the only way out.
                    alertDialog.setCanceledOnTouchOutside(false);
                    alertDialog.setCancelable(false);
                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, p_close,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    alertDialog.show();
                } catch (Exception e) {
                    // Any exception from building or showing the dialog is logged and swallowed,
                    // so the caller is not told it failed.
                    Log.e("sslvpnlog", "showAlertClose Error:" + e.toString());
                }
            }
        }
    }


    /**
     * Same as showAlertClose, but closing the plain dialog also sends MessageFlag.FINISHACTIVITY to the handler.
     */
    public static void showAlertErrorClose(final Context p_ctx, CharSequence p_title,
                                           CharSequence p_msg, CharSequence p_close, final Handler handler) {
        // On this path nothing is sent to the handler, so the caller gets no FINISHACTIVITY message.
        if (GlobalApp.isShowUploadLog()) {
            SPPopupMsgBox.msgbox(p_ctx, p_title, p_msg, new SPPopupClosedListener() {
                @Override
                public void onDismissNegative(DialogInterface p_dialog) {
                    SPLogUtil.uploadLogcat(p_ctx, GlobalApp.log_path,
                            GlobalApp.login_data.server_addrs, GlobalApp.login_data.server_port,
                            GlobalApp.login_data.username, "");

                }
            }, p_ctx.getResources().getString(R.string.button_close),
                    p_ctx.getResources().getString(R.string.log_upload), null);
        } else {
            if (p_ctx != null) {
                try {
                    AlertDialog alertDialog = new AlertDialog.Builder(p_ctx).create();
                    alertDialog.setTitle(p_title);
                    alertDialog.setMessage(p_msg);
                    alertDialog.setCanceledOnTouchOutside(false);
                    alertDialog.setCancelable(false);
                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, p_close,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // handler is used only here, when the close button is clicked,
                                    // so it must be non-null by then; the dialog is dismissed
                                    // before the message is queued.
                                    Message message = new Message();
                                    message.what = MessageFlag.FINISHACTIVITY;
                                    handler.sendMessage(message);
                                }
                            });
                    alertDialog.show();
                } catch (Exception e) {
                    Log.e("sslvpnlog", "showAlertClose Error:" + e.toString());
                }
            }
        }
    }

    /**
     * Both buttons dismiss the dialog and then, unless their code is -1, send a Message whose what
     * is msgOk or msgCancel; pass -1 for a button that should only close. Example: msgOk 5 and
     * msgCancel -1 send what 5 on ok and nothing on cancel.
     */
    public static void showOkAndCancelAlert(Context p_ctx, String p_title,
                                            String p_msg, String ok, String cancel,
                                            final Handler handler, final int msgOk, final int msgCancel) {
        // one handler receives both the ok and the cancel message
        try {
            AlertDialog alertDialog = new AlertDialog.Builder(p_ctx).create();
            alertDialog.setTitle(p_title);
            alertDialog.setMessage(p_msg);
            // Only outside taps are blocked; setCancelable keeps its default, so the back key can
            // close the dialog without either listener running, and then no message is sent.
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            if (msgOk != -1) {
                                Message message = new Message();
                                message.what = msgOk;
                                handler.sendMessage(message);
                            }
                        }
                    });
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            if (msgCancel != -1) {
                                Message message = new Message();
                                message.what = msgCancel;
                                handler.sendMessage(message);
                            }
                        }
                    });
            alertDialog.show();
        } catch (Exception e) {
            // Errors are only printed; no message reaches the handler, so a caller waiting for
            // msgOk or msgCancel gets neither.
            e.printStackTrace();
        }
    }

}
