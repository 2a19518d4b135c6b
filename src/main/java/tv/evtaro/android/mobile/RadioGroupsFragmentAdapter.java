/*
 * Shows one row per media group in the given list, each with the group's name and a fixed folder
 * icon. Each row's MediaGroup is set as the tag of its name view. A click handler such as the
 * activity's onRadioGroupClick reads it back from there.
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

import tv.evtaro.android.transport.Storage.MediaGroup;

public class RadioGroupsFragmentAdapter extends RecyclerView.Adapter<RadioGroupsFragmentAdapter.RadioGroupHolder> {

    /**
     * Held as given; the adapter never changes it, so a new list needs a new adapter.
     */
    private List<MediaGroup> radioGroups;

    public RadioGroupsFragmentAdapter(List<MediaGroup> radioGroups) {
        this.radioGroups = radioGroups;
    }

    @Override
    public RadioGroupsFragmentAdapter.RadioGroupHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_radio_groups_item, parent, false);
        return new RadioGroupsFragmentAdapter.RadioGroupHolder(v, parent.getContext());
    }

    @Override
    public void onBindViewHolder(RadioGroupsFragmentAdapter.RadioGroupHolder holder, int position) {
        MediaGroup group = radioGroups.get(position);
        holder.groupName.setText(group.name);
        // onRadioGroupClick finds this view by R.id.name and casts its tag to MediaGroup.
        holder.groupName.setTag(group);
        // Every group gets the same folder icon; groups carry no logo here.
        holder.groupLogo.setImageResource(R.drawable.ic_folder_gray_48dp);
    }

    @Override
    public int getItemCount() {
        return radioGroups.size();
    }

    public static class RadioGroupHolder extends RecyclerView.ViewHolder {
        TextView groupName;
        ImageView groupLogo;

        public RadioGroupHolder(View itemView, Context context) {
            super(itemView);

            groupName   = (TextView)  itemView.findViewById(R.id.name);
            groupLogo   = (ImageView) itemView.findViewById(R.id.logo);
        }
    }
}
