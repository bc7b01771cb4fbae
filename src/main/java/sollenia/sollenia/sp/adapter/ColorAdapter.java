/*
 * Lists colour swatches from hex strings and tracks one selected index, shown by a check mark. A
 * tap moves the selection, rebinds the old and new rows, and passes the tapped colour string to
 * the OnColorSelectedListener.
 */
package sollenia.sollenia.sp.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import sollenia.sollenia.sp.R;

public class ColorAdapter extends RecyclerView.Adapter<ColorAdapter.ColorViewHolder> {

    private Context context;
    private List<String> colors;
    private OnColorSelectedListener listener;
    /**
     * Starts at 0, so the first swatch shows the check before any tap. Only one index is held at a
     * time.
     */
    private int selectedPosition = 0;

    public interface OnColorSelectedListener {
        void onColorSelected(String color);
    }

    public ColorAdapter(Context context, List<String> colors) {
        this.context = context;
        this.colors = colors;
    }

    public void setOnColorSelectedListener(OnColorSelectedListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public ColorViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_color, parent, false);
        return new ColorViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ColorViewHolder holder, int position) {
        String colorHex = colors.get(position);
        
        // 设置颜色
        try {
            // Color.parseColor accepts forms such as "#RRGGBB", "#AARRGGBB" and a few colour
            // names. Anything it rejects throws, and the swatch is tinted white instead.
            int color = Color.parseColor(colorHex);
            holder.colorView.setColorFilter(color);
        } catch (Exception e) {
            holder.colorView.setColorFilter(Color.WHITE);
        }

        // 显示选中状态
        holder.checkMark.setVisibility(position == selectedPosition ? View.VISIBLE : View.GONE);

        // 点击事件
        holder.itemView.setOnClickListener(v -> {
            // The old index is saved before it is overwritten so both rows are refreshed: moving
            // from 0 to 3 rebinds 0, which hides its check, and 3, which shows it. Tapping the row
            // that is already selected rebinds it and still reports the colour.
            int previousPosition = selectedPosition;
            selectedPosition = position;
            notifyItemChanged(previousPosition);
            notifyItemChanged(selectedPosition);
            
            if (listener != null) {
                listener.onColorSelected(colorHex);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list yields no rows.
        return colors != null ? colors.size() : 0;
    }

    static class ColorViewHolder extends RecyclerView.ViewHolder {
        ImageView colorView;
        ImageView checkMark;

        public ColorViewHolder(@NonNull View itemView) {
            super(itemView);
            colorView = itemView.findViewById(R.id.iv_color);
            checkMark = itemView.findViewById(R.id.iv_check);
        }
    }
}
