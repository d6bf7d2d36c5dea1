/*
 * Binds a loading row. The progress spinner shows only when no label was given and is hidden
 * otherwise, and the label's own text is never displayed here.
 */
package torvito.adapter.model;

import android.view.View;
import android.widget.ProgressBar;

import com.moo.bucks.R;

public class InviteLoading {
    private String label;

    public InviteLoading() {
        this(null);
    }

    public InviteLoading(String label) {
        this.label = label;
    }

    public void bind(InviteLoading.ViewHolder holder, int position) {
        if (holder.loading != null) {
            holder.loading.setVisibility(label == null ? View.VISIBLE : View.GONE);
        }
    }

    public static class ViewHolder {
        public ProgressBar loading;

        public ViewHolder(View v) {
            loading = v.findViewById(R.id.loading);
        }
    }
}
