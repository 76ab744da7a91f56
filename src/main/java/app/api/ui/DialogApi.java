/*
 * Exposes two UI calls, a modal dialog and an action sheet, to callers that pass a JSON parameter
 * object and an ICallback. invoke routes each call by name to a private method that reads its
 * options from the JSON, builds the dialog or bottom sheet, and shows it. The result comes back
 * later through the callback from the click or dismiss listeners, not from invoke itself. The
 * shared app context is read only to choose the action sheet's theme.
 */
package app.api.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.widget.EditText;

import com.syvonix.lib.applet.api.BaseApi;
import com.syvonix.lib.applet.client.FinAppConfig;
import com.syvonix.lib.applet.client.FinAppTrace;
import com.syvonix.lib.applet.externallib.bottomsheet.BottomSheet;
import com.syvonix.lib.applet.externallib.bottomsheet.BottomSheetListener;
import com.syvonix.lib.applet.externallib.bottomsheet.menu.BottomSheetMenuItem;
import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.main.FinAppContext;
import com.syvonix.lib.applet.utils.ColorUtil;
import com.syvonix.lib.applet.widget.AppletDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.ids.StringIds;
import app.ids.ThemeRes;

import app.util.ThemeUtils;

public class DialogApi extends BaseApi{

    /**
     * Used only by showActionSheet to read the UI config that decides the dark theme.
     */
    private FinAppContext appContext;

    public DialogApi(Context context, FinAppContext appContext) {
        super(context);
        this.appContext = appContext;
    }

    @Override
    public String[] apis() {
        // These names must match the strings compared in invoke; a name listed here but not
        // handled there is ignored without any callback.
        return new String[]{
                "showModal",
                "showActionSheet"
        };
    }

    @Override
    public void invoke(String api, JSONObject param, ICallback callback) {
        // Logs the full parameter object, including any text the caller passed in.
        FinAppTrace.d("DialogModule", "invoke(" + api + ") param=" + param);
        if ("showModal".equals(api)) {
            showModal(param, callback);
        } else if ("showActionSheet".equals(api)) {
            showActionSheet(param, callback);
        }
    }

    /**
     * Reports confirm as {confirm:true, cancel:false}, plus content when editable, and cancel as
     * {confirm:false, cancel:true}, both through onSuccess.
     */
    private void showModal(JSONObject param, ICallback callback){
        String title = param.optString("title");
        String content = param.optString("content");
        String placeholderText = param.optString("placeholderText");
        boolean editable = param.optBoolean("editable");
        // showCancel defaults to true, so the cancel button appears unless the caller sends false
        // explicitly.
        boolean showCancel = param.optBoolean("showCancel", true);
        String cancelText = param.optString("cancelText",
                getContext().getString(StringIds.L));
        String cancelColor = param.optString("cancelColor", "");
        String confirmText = param.optString("confirmText",
                getContext().getString(StringIds.a0));
        String confirmColor = param.optString("confirmColor", "");

        AppletDialog dialog = new AppletDialog(getContext());
        // Back presses and outside touches cannot close the dialog, so one of the two buttons
        // always produces the callback.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setTitle(title);
        // An editable modal shows content in an input, with placeholderText as its hint.
        final EditText input = new EditText(getContext());
        input.setText(content);
        input.setHint(placeholderText);
        // When not editable the input is still created but never attached, and the confirm result
        // then leaves out the content key.
        if (editable) {
            dialog.setView(input);
        } else {
            dialog.setMessage(content);
        }
        // With showCancel false only the confirm button exists, so getButton for the negative
        // button below would have no button to color.
        if (showCancel) {
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, cancelText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    JSONObject result = new JSONObject();
                    try {
                        result.put("confirm", false);
                        result.put("cancel", true);
                    } catch (JSONException e) {}
                    callback.onSuccess(result);
                }
            });
        }
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, confirmText, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface d, int which) {
                String inputText = input.getText().toString();
                JSONObject result = new JSONObject();
                try {
                    result.put("confirm", true);
                    if (editable) {
                        result.put("content", inputText);
                    }
                    result.put("cancel", false);
                } catch (JSONException e) {}
                callback.onSuccess(result);
            }

        });

        dialog.show();
        // The buttons exist only once the dialog is shown.
        if (!TextUtils.isEmpty(cancelColor)) {
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ColorUtil.parseRGBA(cancelColor));
        }
        if (!TextUtils.isEmpty(confirmColor)) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ColorUtil.parseRGBA(confirmColor));
        }
    }

    private void showActionSheet(JSONObject param, final ICallback callback){
        final Context context = getContext();
        final List<BottomSheetMenuItem> items = new ArrayList<>();
        JSONArray itemList = param.optJSONArray("itemList");
        // optString returns an empty string when itemColor is absent, which the isEmpty check
        // below relies on.
        String itemColor = param.optString("itemColor");
        if (itemList != null) {
            int length = itemList.length();
            // Empty entries are skipped but each item keeps its original index as its id, so for
            // ["A","","B"] tapping B reports tapIndex 2.
            for (int i = 0; i < length; i++) {
                String item = itemList.optString(i);
                if (!TextUtils.isEmpty(item)) {
                    SpannableString itemSpannable = new SpannableString(item);
                    if (!itemColor.isEmpty()) {
                        ForegroundColorSpan colorSpan =
                                new ForegroundColorSpan(ColorUtil.parseRGBA(itemColor, Color.BLACK));
                        // The span covers the whole label, from 0 to its length, so the entire
                        // item text takes the color.
                        itemSpannable.setSpan(colorSpan, 0, item.length(), 0);
                    }
                    BottomSheetMenuItem menuItem = new BottomSheetMenuItem(context, i, itemSpannable, null);
                    items.add(menuItem);
                }
            }

            // This extra entry uses the same string resource as the modal's default cancel text;
            // it is added only when itemList exists, so a missing itemList shows nothing and
            // invokes no callback.
            BottomSheetMenuItem menuItem = new BottomSheetMenuItem(context, items.size(),
                    context.getString(StringIds.L), null);
            items.add(menuItem);
        }

        if (!items.isEmpty()) {
            FinAppConfig.UIConfig uiConfig = appContext.getFinAppConfig().getUiConfig();
            boolean isDarkStyle = TextUtils.equals(ThemeUtils.INSTANCE.getThemeMode(context), "dark");
            int themeId = ThemeRes.a;
            // The dark theme is chosen only when a UI config exists, it enables auto dark-mode
            // adaptation, and the current theme mode is "dark"; otherwise the default theme stays.
            if (uiConfig != null && uiConfig.isAutoAdaptDarkMode() && isDarkStyle) {
                themeId = ThemeRes.d;
            }
            new BottomSheet.Builder(context, themeId)
                    .setMenuItems(items)
                    .setListener(new BottomSheetListener() {

                        // Set once a real item is picked, so the later dismissal does not also
                        // report a cancel.
                        private boolean itemSelected;

                        @Override
                        public void onSheetShown(BottomSheet bottomSheet,
                                                 Object object) {

                        }

                        @Override
                        public void onSheetItemSelected(BottomSheet bottomSheet,
                                                        MenuItem menuItem,
                                                        Object object) {
                            JSONObject result = new JSONObject();
                            // The check compares object references against the last list entry
                            // rather than ids, so only the trailing entry counts as cancel.
                            if (menuItem != items.get(items.size() - 1)) {
                                // 最后一项为取消按钮
                                try {
                                    result.put("tapIndex", menuItem.getItemId());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                itemSelected = true;
                                callback.onSuccess(result);
                            }
                        }

                        @Override
                        public void onSheetDismissed(BottomSheet bottomSheet,
                                                     Object object, int dismissEvent) {
                            // Dismissing the sheet, or choosing the trailing entry, leaves
                            // itemSelected false, so the caller gets onCancel instead of a
                            // tapIndex.
                            if (!itemSelected) {
                                callback.onCancel();
                            }
                        }
                    }).show();
        }
    }

}
