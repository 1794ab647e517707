/*
 * Base class of every screen. It applies the language chosen in BaseUtils.language (1 Chinese,
 * 2 English) to the screen's resources, registers the screen on the default EventBus if it
 * declares @Subscribe methods (until it pauses while finishing, or is destroyed), and offers the
 * shared dialogs: a waiting dialog, a result dialog with a confirm button, and a confirm dialog
 * built from view_dialog_confirm.
 */
package com.ot.common.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.os.ConfigurationCompat;

import com.ot.common.utils.BaseUtils;
import com.ot.oem.iletx.R;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class BaseActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "BaseActivity";

    /**
     * Title label of the screen; subclasses assign it after setContentView.
     */
    protected TextView titleView;

    private AlertDialog waitingDialog;
    private AlertDialog resultDialog;
    private AlertDialog confirmDialog;

    /**
     * True once this screen has been registered on the default EventBus.
     */
    private boolean eventBusRegistered = false;

    /**
     * Wraps the base context in one whose configuration carries the chosen language, so every
     * resource lookup of this screen (layouts, getString) uses values/ or values-zh/.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(wrapLanguage(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Fallback for when the wrapped context did not reach the resources: switch them directly.
        applyLanguageToResources();
        super.onCreate(savedInstanceState);

        if (hasSubscriberMethods() && !EventBus.getDefault().isRegistered(this)) {
            try {
                EventBus.getDefault().register(this);
                eventBusRegistered = true;
            } catch (RuntimeException e) {
                Log.w(TAG, "EventBus register failed for " + getClass().getName(), e);
            }
        }
    }

    /**
     * A finishing screen leaves the bus when it pauses: Android destroys it only after the next
     * screen is up, and until then it would answer that screen's replies too.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (isFinishing()) {
            unregisterEventBus();
        }
    }

    @Override
    protected void onDestroy() {
        unregisterEventBus();
        dismissDialog(waitingDialog);
        dismissDialog(resultDialog);
        dismissDialog(confirmDialog);
        waitingDialog = null;
        resultDialog = null;
        confirmDialog = null;
        super.onDestroy();
    }

    /**
     * Default click handler; screens that set this activity as listener override it.
     */
    @Override
    public void onClick(View v) {
    }

    // ---------------------------------------------------------------- language

    /**
     * Locale for BaseUtils.language: 1 Simplified Chinese, 2 English, anything else null (the
     * system language is kept).
     */
    private static Locale getLanguageLocale() {
        if (BaseUtils.language == 1) {
            return Locale.SIMPLIFIED_CHINESE;
        } else if (BaseUtils.language == 2) {
            return Locale.ENGLISH;
        }
        return null;
    }

    private static Context wrapLanguage(Context base) {
        Locale locale = getLanguageLocale();
        if (base == null || locale == null) {
            return base;
        }
        // An override configuration that only sets the locale; fontScale 0 leaves the user's
        // font scale untouched (a fresh Configuration would otherwise force 1.0).
        Configuration override = new Configuration();
        override.fontScale = 0f;
        override.setLocale(locale);
        try {
            return base.createConfigurationContext(override);
        } catch (RuntimeException e) {
            Log.w(TAG, "language context failed", e);
            return base;
        }
    }

    private void applyLanguageToResources() {
        Locale locale = getLanguageLocale();
        if (locale == null) {
            return;
        }
        Resources resources = getResources();
        Configuration current = resources.getConfiguration();
        Locale currentLocale = ConfigurationCompat.getLocales(current).get(0);
        if (locale.equals(currentLocale)) {
            return;
        }
        Configuration config = new Configuration(current);
        config.setLocale(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    // ---------------------------------------------------------------- EventBus

    /**
     * Whether a class between this screen's class and BaseActivity declares a public,
     * one-argument, non-static method annotated with @Subscribe (EventBus rejects a subscriber
     * without one).
     */
    private boolean hasSubscriberMethods() {
        Class<?> clazz = getClass();
        while (clazz != null && clazz != BaseActivity.class) {
            try {
                for (Method method : clazz.getDeclaredMethods()) {
                    int modifiers = method.getModifiers();
                    if (method.isAnnotationPresent(Subscribe.class)
                            && Modifier.isPublic(modifiers)
                            && !Modifier.isStatic(modifiers)
                            && !Modifier.isAbstract(modifiers)
                            && method.getParameterTypes().length == 1) {
                        return true;
                    }
                }
            } catch (Throwable e) {
                Log.w(TAG, "cannot inspect " + clazz.getName(), e);
            }
            clazz = clazz.getSuperclass();
        }
        return false;
    }

    private void unregisterEventBus() {
        if (eventBusRegistered || EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
            eventBusRegistered = false;
        }
    }

    // ---------------------------------------------------------------- dialogs

    private boolean cannotShowDialog() {
        return isFinishing() || isDestroyed();
    }

    private static void dismissDialog(AlertDialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (IllegalArgumentException e) {
                // The window was already detached.
            }
        }
    }

    /**
     * Shows a non-cancelable dialog with the text; while one is showing its text is replaced.
     */
    public void showWaitingDialog(String text) {
        if (cannotShowDialog()) {
            return;
        }
        String message = text == null ? "" : text;
        if (waitingDialog != null && waitingDialog.isShowing()) {
            waitingDialog.setMessage(message);
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setCancelable(false);
        waitingDialog = builder.create();
        waitingDialog.setCanceledOnTouchOutside(false);
        waitingDialog.show();
    }

    public void dismissWaitingDialog() {
        dismissDialog(waitingDialog);
    }

    /**
     * Shows the text with a confirm button that closes the dialog, replacing an earlier result.
     */
    public void showResultDialog(String text) {
        if (cannotShowDialog()) {
            return;
        }
        dismissDialog(resultDialog);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(text == null ? "" : text);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.text_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        resultDialog = builder.create();
        resultDialog.show();
    }

    public void dismissResultDialog() {
        dismissDialog(resultDialog);
    }

    /**
     * One-button confirm dialog: the content and a confirm button that closes the dialog and then
     * runs listener with the clicked button.
     */
    public void showConfirmDialog(String content, String confirmText, View.OnClickListener listener) {
        showConfirmDialog(content, confirmText, null, listener);
    }

    /**
     * Confirm dialog from view_dialog_confirm: confirm closes it and runs listener with the
     * clicked button, cancel only closes it. A null cancelText hides the cancel button.
     */
    public void showConfirmDialog(String content, String confirmText, String cancelText,
                                  final View.OnClickListener listener) {
        if (cannotShowDialog()) {
            return;
        }
        dismissDialog(confirmDialog);

        View confirmView = LayoutInflater.from(this).inflate(R.layout.view_dialog_confirm, null);
        TextView resultTips = confirmView.findViewById(R.id.result_tips);
        TextView confirmButton = confirmView.findViewById(R.id.bt_confirm);
        TextView cancelButton = confirmView.findViewById(R.id.bt_cancel);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(confirmView);
        builder.setCancelable(false);
        final AlertDialog dialog = builder.create();

        if (resultTips != null) {
            resultTips.setText(content);
        }
        if (confirmButton != null) {
            confirmButton.setText(confirmText);
            confirmButton.setAllCaps(false);
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissDialog(dialog);
                    if (listener != null) {
                        listener.onClick(v);
                    }
                }
            });
        }
        if (cancelButton != null) {
            if (cancelText == null) {
                cancelButton.setVisibility(View.GONE);
            } else {
                cancelButton.setVisibility(View.VISIBLE);
                cancelButton.setText(cancelText);
                cancelButton.setAllCaps(false);
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissDialog(dialog);
                    }
                });
            }
        }

        confirmDialog = dialog;
        dialog.show();
    }
}
