/*
 * Shows a list of text rows in a BaseDialog using R.layout.dialog_list_layout, kept as one static
 * instance by showDialog. Once the content view is ready, an ItemAdapter is bound over the
 * caller's list. Each row click records its position, flips the item's checked flag in
 * MODE_CHECKABLE, calls the item listener, and dismisses in MODE_DISMISS. A button click reports
 * positive or negative to the button listener once, then dismisses. On dismissal both listeners
 * and the static instance are cleared, so the next showDialog builds a new dialog.
 */
package net.brabevel.callmanager.dialog;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.brabevel.callmanager.R;
import net.brabevel.callmanager.dialog2.BaseDialog;

public class ListDialog extends BaseDialog {

    public static int MODE_DISMISS = 0;
    public static int MODE_KEEP_OPEN = 1;
    public static int MODE_CHECKABLE = 2;

    /**
     * While one dialog exists, showDialog reuses it and ignores the new title and items.
     * getInstance lets a caller attach listeners after showing.
     */
    private static ListDialog instance = null;

    private Context context = null;
    private ItemAdapter adapter = null;
    private List<ListItem> items = null;
    private String title2 = "";
    private OnItemSelectedListener itemListener = null;
    private OnButtonClickListener buttonListener = null;
    /**
     * Row size in sp for items whose own size is -1. It falls back to font_size_medium when the
     * constructor gets 0 or less.
     */
    private int textSize;
    private int selectedIndex = 0;
    private int mode = MODE_DISMISS;
    private boolean fullWidth = false;

    /**
     * Each array string becomes a ListItem with default color and size. An unknown resource id is
     * caught and nothing is shown.
     */
    public static void showFromResource(Context context, String title, int resourceId) {
        try {
            String[] list = context.getResources().getStringArray(resourceId);
            List<ListItem> items = new ArrayList<>();
            for (int i = 0; i < list.length; i++) {
                items.add(new ListItem(list[i]));
            }
            ListDialog.showDialog(context, title, items);
        } catch (Resources.NotFoundException ex) {
            ex.printStackTrace();
        }
    }

    public static void showDialog(Context context, String title, List<ListItem> items) {
        if (instance == null) {
            instance = new ListDialog(context, title, items);
        }
        instance.show();
    }

    public static ListDialog getInstance() {
        return instance;
    }

    public ListDialog(Context context, String title, List<ListItem> items) {
        this(context, title, items, -1, MODE_DISMISS, 0, 0, false);
    }

    public ListDialog(Context context, String title, List<ListItem> items, int titlePaneColor, int mode, int textSize, int selectedIndex, boolean fullWidth) {
        super(context, -1, R.layout.dialog_list_layout, title, titlePaneColor, "", null, null);
        this.context = context;
        this.title2 = title;
        this.items = items;
        this.mode = mode;
        this.textSize = textSize <= 0 ? context.getResources().getInteger(R.integer.font_size_medium) : textSize;
        this.selectedIndex = selectedIndex;
        this.fullWidth = fullWidth;
    }

    public void setItemListener(OnItemSelectedListener listener) {
        this.itemListener = listener;
    }

    public void setButtonListener(OnButtonClickListener listener) {
        this.buttonListener = listener;
    }

    @Override
    public void onDialogDismissed() {
        if (itemListener != null) {
            itemListener = null;
        }
        if (buttonListener != null) {
            buttonListener = null;
        }
        if (instance != null) {
            instance = null;
        }
    }

    @Override
    public void onContentReady(View v) {
        ListView listView = findViewById(R.id.listview);
        if (listView != null) {
            // The adapter wraps the caller's own list object, so checked flags toggled here change
            // the caller's ListItems.
            adapter = new ItemAdapter(context, 0, items);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    selectedIndex = position;
                    // The toggle runs before the listener, so the listener reads the new checked
                    // value. MODE_KEEP_OPEN neither toggles nor dismisses.
                    if (mode == MODE_CHECKABLE) {
                        ListItem item = adapter.getItemAt(position);
                        if (item != null) {
                            item.checked = !item.checked;
                        }
                    }
                    if (itemListener != null) {
                        itemListener.onItemSelected(position);
                    }
                    if (mode == MODE_DISMISS){
                        dismiss();
                    }
                }
            });
        }
    }

    @Override
    public void onDialogCancelled() {

    }

    @Override
    public void onBackPressed() {
        dismiss();
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Any clicked view other than btn_positive is reported as BUTTON_NEGATIVE.
        int res = BUTTON_NEGATIVE;
        switch (v.getId()) {
            case R.id.btn_positive:
                res = BUTTON_POSITIVE;
                break;
        }
        if (this.buttonListener != null) {
            buttonListener.onButtonClicked(res);
            // The listener is dropped after one call, so a second click before closing cannot
            // report again.
            buttonListener = null;
        }
        dismiss();
    }

    public interface OnButtonClickListener {
        void onButtonClicked(int whichButton);
    }

    public interface OnItemSelectedListener {
        void onItemSelected(int position);
    }

    /**
     * Stored as the row view's tag, so a recycled row reuses its label without another
     * findViewById.
     */
    class ItemViewHolder {
        public TextView label;
    }

    public static class ListItem {

        public String text = "";
        /**
         * A color resource id passed to ContextCompat.getColor, where -1 means the row's default
         * color.
         */
        public int textColor = -1;
        /**
         * Size in sp, where -1 falls back to the dialog's textSize.
         */
        public int textSize = -1;
        public int style = 0;
        public boolean checked = false;
        public Object tag = null;

        public ListItem(String text) {
            this(text, -1, -1, 0);
        }

        public ListItem(String text, int textColor, int textSize, int style) {
            this(text, textColor, textSize, style, false, null);
        }

        public ListItem(String text, int textColor, int textSize, int style, boolean checked, Object tag) {
            this.text = text;
            this.textColor = textColor;
            this.textSize = textSize;
            this.style = style;
            this.checked = checked;
            this.tag = tag;
        }

    }

    /**
     * The resource 0 given to ArrayAdapter is never used for rows because getView inflates
     * dlg_list_item_row itself. getCount and getItem read this list, and getItemAt throws for a
     * position outside it.
     */
    public class ItemAdapter extends ArrayAdapter {

        private Context context = null;
        private LayoutInflater inflater = null;
        private List<ListItem> items = null;

        public ItemAdapter(Context context, int resource, List<ListItem> items) {
            super(context, resource, items);
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            this.items = items;
        }

        public ListItem getItemAt(int position) {
            return (items != null) ? items.get(position) : null;
        }

        @Override
        public int getCount() {
            return (items != null) ? items.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return getItemAt(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // A row is inflated and tagged with a new holder only when no recycled view is
                // passed in.
                convertView = inflater.inflate(R.layout.dlg_list_item_row, parent, false);

                ItemViewHolder holder = new ItemViewHolder();
                holder.label = convertView.findViewById(R.id.tv_main);
                convertView.setTag(holder);

            }

            ItemViewHolder holder = (ItemViewHolder) convertView.getTag();
            ListItem listItem = getItemAt(position);

            // Rows with empty text are not bound, so a recycled row can keep the previous item's
            // text, size and color. An item without its own size or color gets the dialog's
            // text size and the row's default color.
            if (holder != null && listItem != null && !TextUtils.isEmpty(listItem.text)) {
                holder.label.setText(listItem.text);
                if (listItem.textSize != -1) {
                    holder.label.setTextSize(TypedValue.COMPLEX_UNIT_SP, listItem.textSize);
                } else {
                    // This textSize is the enclosing dialog's field, since the adapter has none of
                    // its own.
                    holder.label.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                }
                if (listItem.textColor != -1) {
                    holder.label.setTextColor(ContextCompat.getColor(getContext(), listItem.textColor));
                } else {
                    holder.label.setTextColor(ContextCompat.getColor(getContext(), R.color.text_main));
                }

            }

            return convertView;
        }
    }

}
