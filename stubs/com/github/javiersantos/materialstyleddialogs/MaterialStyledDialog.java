// Stands for MaterialStyledDialogs (com.github.javiersantos, not served by any registry): a small working
// replacement, called members only.
package com.github.javiersantos.materialstyleddialogs;

import android.app.Dialog;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** A dialog with a coloured header holding an icon, then a title, a description and a custom view. */
public class MaterialStyledDialog {
    private final Dialog dialog;

    /**
     * Builds a plain Dialog from a vertical stack of unstyled views, whereas the library draws its
     * own styled header and body layout.
     */
    private MaterialStyledDialog(Builder b) {
        Context c = b.context;
        LinearLayout root = new LinearLayout(c);
        root.setOrientation(LinearLayout.VERTICAL);
        ImageView header = new ImageView(c);
        if (b.icon != null) header.setImageResource(b.icon);
        if (b.headerColor != 0) header.setBackgroundColor(ContextCompat.getColor(c, b.headerColor));
        root.addView(header);
        TextView title = new TextView(c);
        title.setText(b.title);
        root.addView(title);
        TextView description = new TextView(c);
        description.setText(b.description);
        root.addView(description);
        if (b.customView != null) {
            float dp = c.getResources().getDisplayMetrics().density;
            b.customView.setPadding((int) (b.padding[0] * dp), (int) (b.padding[1] * dp), (int) (b.padding[2] * dp), (int) (b.padding[3] * dp));
            root.addView(b.customView);
        }
        dialog = new Dialog(c);
        dialog.setContentView(root);
        dialog.setCancelable(b.cancelable);
    }

    public void show() { dialog.show(); }

    public void dismiss() { dialog.dismiss(); }

    public static class Builder {
        private final Context context;
        private Integer icon;
        private CharSequence title;
        private CharSequence description;
        private int headerColor;
        private View customView;
        private final int[] padding = new int[4]; // dp
        private boolean cancelable = true;

        public Builder(Context context) { this.context = context; }

        public Builder setIcon(Integer iconRes) { icon = iconRes; return this; }

        /** Kept for the caller; the plain dialog does not animate its icon. */
        public Builder withDialogAnimation(boolean animate) { return this; }

        public Builder setCancelable(boolean cancelable) { this.cancelable = cancelable; return this; }

        public Builder setTitle(int titleRes) { title = context.getString(titleRes); return this; }

        public Builder setDescription(int descriptionRes) { description = context.getString(descriptionRes); return this; }

        public Builder setHeaderColor(int colorRes) { headerColor = colorRes; return this; }

        public Builder setCustomView(View view, int left, int top, int right, int bottom) {
            customView = view;
            padding[0] = left;
            padding[1] = top;
            padding[2] = right;
            padding[3] = bottom;
            return this;
        }

        public MaterialStyledDialog build() { return new MaterialStyledDialog(this); }
    }
}
