/*
 * A RecyclerView adapter that lists running downloads, each with its name and percent done.
 * Progress is read from each file's task on every bind, so the caller must notify the adapter for
 * the numbers to move. A long press reports the position and the view to an optional listener.
 */
package nu.draranor.inbrowser.lib.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

import nu.draranor.inbrowser.beta.R;
import nu.draranor.inbrowser.lib.model.FileModel;

/**
 * The running downloads, each with its progress. A long press asks to cancel it.
 */
public class DownloadsCurrentListAdapter extends RecyclerView.Adapter<DownloadsCurrentListAdapter.DownloadVH> {
    private final List<FileModel> files;
    private final Context context;
    private ClickListener clickListener;

    public interface ClickListener {
        void onItemLongClick(int position, View v);
    }

    public DownloadsCurrentListAdapter(List<FileModel> files, Context context) {
        this.files = files;
        this.context = context;
    }

    public void setOnItemClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public DownloadVH onCreateViewHolder(ViewGroup parent, int viewType) {
        return new DownloadVH(LayoutInflater.from(context).inflate(R.layout.downloads_current_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(DownloadVH holder, int position) {
        FileModel file = files.get(position);
        // A file with no task shows "?" and "?%".
        String percentage = file.getTask() == null ? "?" : file.getTask().getProgressPercentage();
        holder.name.setText(file.getName());
        holder.progressText.setText(percentage + "%");
        // "?" switches the bar to indeterminate. Any other value must be a plain integer string,
        // for example "42", which sets the bar to 42.
        holder.progress.setIndeterminate("?".equals(percentage));
        if (!"?".equals(percentage)) {
            holder.progress.setProgress(Integer.parseInt(percentage));
        }
    }

    @Override
    public int getItemCount() {
        return files.size();
    }

    class DownloadVH extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView progressText;
        final ProgressBar progress;

        DownloadVH(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.download_current_name);
            progressText = (TextView) itemView.findViewById(R.id.download_current_progress_text);
            progress = (ProgressBar) itemView.findViewById(R.id.download_current_progress);
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Returns true even without a listener, so the long press is always consumed.
                    if (clickListener != null) clickListener.onItemLongClick(getAdapterPosition(), v);
                    return true;
                }
            });
        }
    }
}
