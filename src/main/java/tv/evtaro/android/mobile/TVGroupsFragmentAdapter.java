/*
 * Shows one row per media group in the given list order, each with the group's name, a fixed
 * folder icon and the group stored as a tag on the name view. A click handler can read that tag to
 * know which group was chosen.
 */
package tv.evtaro.android.mobile;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import eu.friendstv.android.mobile.R;

import java.util.List;

import tv.evtaro.android.transport.Storage;

public class TVGroupsFragmentAdapter extends RecyclerView.Adapter<TVGroupsFragmentAdapter.TVGroupHolder> {

    private List<Storage.MediaGroup> tvGroups;

    public TVGroupsFragmentAdapter(List<Storage.MediaGroup> tvGroups) {
        // Later changes to this list show only after a notify call on the adapter.
        this.tvGroups = tvGroups;
    }

    @Override
    public TVGroupHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_tv_groups_item, parent, false);
        return new TVGroupHolder(v, parent.getContext());
    }

    @Override
    public void onBindViewHolder(final TVGroupHolder holder, final int position) {
        Storage.MediaGroup tvGroup = tvGroups.get(position);

        holder.groupName.setText(tvGroup.name);
        // TVGroupChannelsActivity.onTVGroupClick reads this tag from the R.id.name view.
        holder.groupName.setTag(tvGroup);
        holder.groupLogo.setImageResource(R.drawable.ic_folder_gray_48dp);
    }

    @Override
    public int getItemCount() {
        return tvGroups.size();
    }

    public static class TVGroupHolder extends RecyclerView.ViewHolder {

        TextView groupName;
        ImageView groupLogo;

        public TVGroupHolder(View itemView, final Context context) {
            super(itemView);
            groupName = (TextView) itemView.findViewById(R.id.name);
            groupLogo = (ImageView) itemView.findViewById(R.id.logo);
        }
    }
}
