/*
 * Binds chat cursor rows to list rows and picks one of two layouts by sender: rows whose from_id
 * equals withId use chatrowright, all others use chatrow. getView does the binding itself. It
 * fills in the sender, the time and the message text, and colours the message at position 0
 * differently from the rest.
 */
package com.belrera.android;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class ChatListAdapter extends SimpleCursorAdapter
{
    static final String TAG = "ChatListAdapter";
    /**
     * getView reads these by index: 1 is from_id, 2 from_name, 3 chat_date and 4 message.
     */
    static String[] FROM = { "_id", "from_id", "from_name", "chat_date", "message"};
    private Context context;
    private int withId;

    public ChatListAdapter(Context context, Cursor c, int withId) {
        super(context, R.layout.chatrow, c, FROM, null, 0);
        this.context = context;
        this.withId = withId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        Cursor cursor = getCursor();
        cursor.moveToPosition(position);

        int col = cursor.getColumnIndex(FROM[1]);
        // from_id is read as a string and parsed, so a non-numeric value throws
        // NumberFormatException.
        int fromId = Integer.parseInt(cursor.getString(col));

        if (convertView == null) {
            if (fromId == withId) {
                convertView = View.inflate(context, R.layout.chatrowright, null);
            }
            else {
                convertView = View.inflate(context, R.layout.chatrow, null);
            }
        }
        else {
            // A recycled view is kept unless its tag marks the other side; in that case a new view
            // of the matching layout is inflated, and a view with any other tag is reused as is.
            if (fromId == withId) {
                if ("CHAT_ROW_LEFT".equals(convertView.getTag()))  {
                    convertView = View.inflate(context, R.layout.chatrowright, null);
                }
            }
            else {
                if ("CHAT_ROW_RIGHT".equals(convertView.getTag()))  {
                    convertView = View.inflate(context, R.layout.chatrow, null);
                }
            }

        }

        View row = convertView;

        TextView textFrom = (TextView) convertView.findViewById(R.id.textFrom);
        TextView textSentAt = (TextView) convertView.findViewById(R.id.textSentAt);
        TextView textMessage = (TextView) convertView.findViewById(R.id.textMessage);

        col = cursor.getColumnIndex(FROM[2]);
        String stringFrom = cursor.getString(col);
        textFrom.setText(stringFrom);

        col = cursor.getColumnIndex(FROM[4]);
        String stringMessage = cursor.getString(col);
        textMessage.setText(stringMessage);

        col = cursor.getColumnIndex(FROM[3]);
        String stringSentAt = cursor.getString(col);
        textSentAt.setText(stringSentAt);

        textFrom.setTextColor(context.getResources().getColor(
                android.R.color.holo_blue_bright));
        textSentAt.setTextColor(context.getResources().getColor(
                android.R.color.holo_blue_bright));


        // handle latest message
        if (position == 0)
        {
            textMessage.setTextColor(context.getResources().getColor(
                    android.R.color.holo_orange_light));
        }
        else
        {
            textMessage.setTextColor(context.getResources().getColor(
                    android.R.color.white));
        }

        return row;

    }

}
