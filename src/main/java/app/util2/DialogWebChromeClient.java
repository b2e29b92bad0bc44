/*
 * Shows a WebView's JavaScript alert, confirm and prompt as native AlertDialogs built on the
 * WebView's context. Each handler returns true, telling WebView the dialog is handled here, so
 * this code has to settle the page's JsResult itself. OK confirms it, while Cancel, the back key
 * or a touch outside cancels it through the cancel listener.
 */
package app.util2;

import android.app.AlertDialog;
import android.content.Context;
import android.text.InputType;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;

public class DialogWebChromeClient extends
        WebChromeClient {
    @Override
    public boolean onJsAlert(WebView view, String url,
                             String message, final JsResult result)
    {
        new AlertDialog.Builder(view.getContext())
                .setTitle(message).create().show();
        // The alert is confirmed at once, not when the dialog closes, so the page script resumes
        // while the dialog is still on screen.
        result.confirm();
        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url,
                               String message, final JsResult result)
    {
        Context ctx = view.getContext();

        AlertDialog.Builder b = new AlertDialog.Builder(ctx);
        // Cancel calls dialog.cancel rather than dismiss so the cancel listener fires and passes
        // result.cancel to the page; OK uses dismiss, which does not fire that listener.
        b.setTitle(message)
                .setCancelable(true)
                .setPositiveButton(ctx.getString(android.R.string.ok),
                        (dialog, which) -> {
                            result.confirm();
                            dialog.dismiss();
                        })
                .setNegativeButton(ctx.getString(android.R.string.cancel),
                        (dialog, which) -> dialog.cancel())
                .setOnCancelListener(dialog -> result.cancel());
        AlertDialog d = b.create();
        d.show();

        return true;
    }

    @Override
    public boolean onJsPrompt(WebView view, String url,
                              String message, String defaultValue, final JsPromptResult result)
    {
        Context ctx = view.getContext();

        final EditText input = new EditText(ctx);
        // Only numeric input is accepted, and defaultValue is never put in the field, so the
        // prompt starts empty.
        input.setInputType(InputType.TYPE_CLASS_NUMBER);

        AlertDialog.Builder b = new AlertDialog.Builder(ctx);
        b.setTitle(message).setView(input)
                .setCancelable(true)
                .setPositiveButton(ctx.getString(android.R.string.ok), (dialog, which) -> {
                    // The typed text, possibly an empty string, becomes the prompt's return value
                    // in the page.
                    result.confirm(input.getText().toString());
                    dialog.dismiss();
                })
                .setNegativeButton(ctx.getString(android.R.string.cancel), (dialog, which) -> dialog.cancel())
                .setOnCancelListener(dialog -> result.cancel());
        AlertDialog d = b.create();
        d.show();
        return true;
    }
}
