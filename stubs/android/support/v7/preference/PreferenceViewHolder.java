// Stand-in for the Support Library's preference-v7 PreferenceViewHolder, which no registry serves:
// a RecyclerView.ViewHolder over the view that the framework's preference binds.
package android.support.v7.preference;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class PreferenceViewHolder extends RecyclerView.ViewHolder {

    public PreferenceViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * The library caches found views.
     */
    public View findViewById(int id) {
        return itemView.findViewById(id);
    }
}
