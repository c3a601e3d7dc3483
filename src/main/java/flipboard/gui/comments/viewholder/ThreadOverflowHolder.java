/*
 * Shows how many hidden comments a thread has and forwards taps on the overflow view to an
 * OverflowListener given at construction.
 */
package flipboard.gui.comments.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import flipboard.resources.Resources2.Id;

public class ThreadOverflowHolder extends RecyclerView.ViewHolder {

    private TextView overflowCountView;

    public interface OverflowListener {
        void onOverflowClick();
    }

    public ThreadOverflowHolder(final OverflowListener listener, View view) {
        super(view);

        overflowCountView = (TextView) view.findViewById(Id.global_commentary_thread_overflow_count);

        View overflowView = view.findViewById(Id.global_commentary_thread_overflow_view);
        overflowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A null listener is allowed, and taps then do nothing.
                if (listener != null) {
                    listener.onOverflowClick();
                }
            }
        });
    }

    public void setCount(int count) {
        // The count is shown as a plain decimal string, for example 12 becomes "12".
        overflowCountView.setText(String.valueOf(count));
    }
}
