/*
 * Shows a list of String arrays as label/value rows on a details screen. Each array holds a title
 * at index 0 and a value at index 1, and may hold a type tag at index 2. getView builds the row
 * through the private helper, which picks the layout from the array length and adds an icon and
 * tap action for phone and email tags. A title gets a trailing colon when it does not already end
 * in one.
 */
package com.norlaRio.MobileAssistant;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class DetailsInfoAdapter extends ArrayAdapter <String[]>{

    /**
     * This is the same list passed to super, so the adapter's item count and getView's index refer
     * to the same items.
     */
    private ArrayList <String[]> info;
    private Context context;

    public DetailsInfoAdapter(Context context, ArrayList<String[]> info) {
        super(context, R.layout.exp_child_view, info);
        this.context = context;
        this.info = info;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;
        final String[] childItem = info.get(position);
        // A new row and a new holder are made on every call, and the holder is set as the row's
        // tag.
        final ViewHolder holder = new ViewHolder();
        LayoutInflater inflater = LayoutInflater.from(context);
        row = getView(inflater, childItem);
        holder.title = (TextView) row.findViewById(R.id.title);
        holder.value = (TextView) row.findViewById(R.id.value);
        row.setTag(holder);

        String title = childItem[0];
        // Adds a colon only to titles that are non-empty and do not already end in one. "Phone"
        // becomes "Phone:", "Phone:" is left as it is, and "" stays empty.
        if(title.length() > 0 && !title.substring(title.length() - 1).equals(":"))
            title += ":";
        holder.title.setText(title);
        holder.value.setText(childItem[1]);

        return row;
    }

    /**
     * An array of length two gets the plain layout. A longer array gets the icon layout, and the
     * tags "phone_item" and "email_item" also set an icon and a click action. Any other tag keeps
     * the icon layout with no icon set and no click action.
     */
    private View getView(LayoutInflater inflater, final String[] childItem) {
        View convertView = inflater.inflate(R.layout.exp_child_view, null);
        if (childItem.length > 2) {
            convertView = inflater.inflate(R.layout.exp_child_view_icon, null);
            if(convertView == null) return null;
            ImageView field_icon = (ImageView) convertView.findViewById(R.id.field_icon);
            if (childItem[2].equals("phone_item")) {
                field_icon.setImageResource(R.drawable.ic_phone);
                convertView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // ACTION_CALL places the call directly to the trimmed value, prefixed with
                        // "tel:".
                        Intent intent = new Intent(Intent.ACTION_CALL);
                        intent.setData(Uri.parse("tel:" + childItem[1].trim()));
                        context.startActivity(intent);
                    }
                });
            } else if (childItem[2].equals("email_item")){
                field_icon.setImageResource(R.drawable.ic_email);
                convertView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        final Intent emailIntent = new Intent(
                                android.content.Intent.ACTION_SEND);
                        // The message/rfc822 type limits the handlers to email apps. The trimmed
                        // value is passed as the only address in EXTRA_EMAIL.
                        emailIntent.setType("message/rfc822");
                        emailIntent.putExtra(
                                android.content.Intent.EXTRA_EMAIL,
                                new String[] { childItem[1].trim() });
                        context.startActivity(emailIntent);
                    }
                });
            }
        }
        return convertView;
    }

    private class ViewHolder {
        TextView title;
        TextView value;
    }
}
