/*
 * Lists programs one per row for the player screen. A plain TvProgram shows as start time and
 * title; any subclass shows its toString text.
 */
package tv.evtaro.android.mobile;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import eu.friendstv.android.mobile.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;

import tv.evtaro.android.transport.Storage;

public class TVPlayerAdapter extends RecyclerView.Adapter<TVPlayerAdapter.ProgramViewHolder> {

    private List<Storage.TvProgram> programs;
    /**
     * Formats times as 24-hour hours and minutes in the default time zone.
     */
    private DateFormat format = new SimpleDateFormat("HH:mm");

    public TVPlayerAdapter(List<Storage.TvProgram> programs) {
        this.programs = programs;
    }

    @Override
    public ProgramViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.activity_tv_player_program_item, parent, false);
        return new ProgramViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ProgramViewHolder holder, int position) {
        Storage.TvProgram program = programs.get(position);
        // An exact class test, so a subclass of TvProgram falls through to toString even though it
        // also has since and title. A plain program starting at 9:05 titled "Morning show" reads
        // "09:05 Morning show".
        if (program.getClass() == Storage.TvProgram.class) {
            holder.programView.setText(format.format(program.since) + " " + program.title);
        } else {
            holder.programView.setText(program.toString());
        }
    }

    @Override
    public int getItemCount() {
        return programs.size();
    }

    public static class ProgramViewHolder extends RecyclerView.ViewHolder {

        TextView programView;

        public ProgramViewHolder(View itemView) {
            super(itemView);
            programView = (TextView) itemView.findViewById(R.id.program_name);
        }
    }
}
