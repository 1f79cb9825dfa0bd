/*
 * A RecyclerView adapter that lists downloaded files from a FileModel list, each with its icon,
 * tinted round background, name, date and size. Row taps, long presses and the menu button each go
 * to the same optional ClickListener, with the position read at click time.
 */
package nu.draranor.inbrowser.lib.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import nu.draranor.inbrowser.beta.R;
import nu.draranor.inbrowser.lib.model.FileModel;

/**
 * The downloaded files: icon, name, date and size, and a menu button.
 */
public class DownloadsListAdapter extends RecyclerView.Adapter<DownloadsListAdapter.FileVH> {
    private final List<FileModel> files;
    private final Context context;
    private ClickListener clickListener;

    public interface ClickListener {
        void onItemClick(int position, View v);

        void onItemLongClick(int position, View v);

        void submenuButtonOnClick(int position, View v);
    }

    public DownloadsListAdapter(List<FileModel> files, Context context) {
        this.files = files;
        this.context = context;
    }

    public void setOnItemClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public FileVH onCreateViewHolder(ViewGroup parent, int viewType) {
        return new FileVH(LayoutInflater.from(context).inflate(R.layout.downloads_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(FileVH holder, int position) {
        FileModel file = files.get(position);
        // Both are resource ids taken from the model.
        holder.icon.setImageResource(file.getIcon());
        holder.iconBackground.setBackground(ContextCompat.getDrawable(context, file.getRoundButton()));
        holder.name.setText(file.getName());
        // Shows the date in the device's short date format, a middle dot, then the size from
        // Formatter. For example, 1200000 bytes shows as about 1.2 MB.
        holder.info.setText(DateFormat.getDateFormat(context).format(file.getDate()) + " · " + Formatter.formatFileSize(context, file.getSize()));
    }

    @Override
    public int getItemCount() {
        return files.size();
    }

    class FileVH extends RecyclerView.ViewHolder {
        final ImageView icon;
        final View iconBackground;
        final TextView name;
        final TextView info;

        FileVH(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.download_item_icon);
            iconBackground = itemView.findViewById(R.id.download_item_icon_background);
            name = (TextView) itemView.findViewById(R.id.download_item_name);
            info = (TextView) itemView.findViewById(R.id.download_item_info);
            // All three listeners are set once per holder, and they look up clickListener when
            // clicked, so it can be set or changed after the rows are built.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) clickListener.onItemClick(getAdapterPosition(), v);
                }
            });
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (clickListener != null) clickListener.onItemLongClick(getAdapterPosition(), v);
                    // Returning true consumes the long press, so no tap is reported after it.
                    return true;
                }
            });
            // The menu button has its own listener. A tap on it is handled by the button and is
            // not reported as a row tap.
            itemView.findViewById(R.id.download_item_menu).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) clickListener.submenuButtonOnClick(getAdapterPosition(), v);
                }
            });
        }
    }
}
