/*
 * Shows a list of mode names in a RecyclerView, one inflated row per string, with each row showing
 * the string at its position. The adapter keeps a reference to the caller's list and reads it on
 * every bind and count. The nested touch listener turns a single tap over any row into a callback
 * with that row's view and adapter position. It never consumes the touch, so scrolling and the
 * rows' own handling carry on as usual.
 */
package com.evrolio.cl.batteryturbocharger;

import android.content.Context;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * Adapter of the modes list in MainActivity's modes dialog: one row per mode name, in the order
 * given, so a row's position is the turboMode code.
 */
public class BatteryModesAdapter extends RecyclerView.Adapter<BatteryModesAdapter.ViewHolder> {

    private LayoutInflater inflater;
    /**
     * Assigned, not copied, so this is the caller's list. Its order sets each row's position.
     */
    private ArrayList<String> modes;

    public BatteryModesAdapter(Context context, ArrayList<String> modes) {
        this.inflater = LayoutInflater.from(context);
        this.modes = modes;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself. Passing the parent
        // still lets the row's layout params be built for it.
        return new ViewHolder(inflater.inflate(R.layout.item_battery_mode, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The position indexes the list directly, so it must be below getItemCount.
        holder.txtModeName.setText(modes.get(position));
    }

    @Override
    public int getItemCount() {
        return modes.size();
    }

    /**
     * The ViewHolder looks up the text view once, when the row is created, so binding does no view
     * search.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        private TextView txtModeName;

        ViewHolder(View itemView) {
            super(itemView);
            txtModeName = itemView.findViewById(R.id.txtModeName);
        }
    }

    /**
     * Reports a tap on a row of the RecyclerView it is added to, with the row's view and position.
     */
    public static class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {

        public interface OnItemClickListener {
            void onItemClick(View view, int position);
        }

        private OnItemClickListener mListener;
        private GestureDetector mGestureDetector;

        public RecyclerItemClickListener(Context context, OnItemClickListener listener) {
            mListener = listener;
            // Only onSingleTapUp returns true, so the detector reports true for the up event of a
            // single tap. It reports false for the down event, moves, scrolls and flings.
            mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return true;
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
            // This is null when the touch is over padding or the empty space below the last row,
            // so such taps are ignored.
            View childView = view.findChildViewUnder(e.getX(), e.getY());
            if (childView != null && mGestureDetector.onTouchEvent(e)) {
                // During adapter changes this position can be RecyclerView.NO_POSITION (-1), and
                // it is passed on as is.
                mListener.onItemClick(childView, view.getChildAdapterPosition(childView));
            }
            // Returning false means the listener never intercepts, so the children keep receiving
            // the events and onTouchEvent below is never called.
            return false;
        }

        /**
         * Left empty because this listener never claims a gesture.
         */
        @Override
        public void onTouchEvent(RecyclerView view, MotionEvent motionEvent) {
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }
    }
}
