/*
 * Shows scan results as thumbnails with checkboxes. For each row it reads the item's byte range
 * straight out of its file, strips wrapper bytes when the data does not begin with the expected
 * header, and hands the bytes to Glide to decode into the row's image. Each row's checkbox writes
 * its state back into the shared ScanItem, so getCheckedItems and uncheckAll work on the model
 * rather than on the views.
 */
package com.mirerel.recovmy.adapter;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.mirerel.recovmy.model.ScanItem;
import com.restore.deleted.pictures.video.R;

import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;

public class ScanResultAdapter extends RecyclerView.Adapter{

    private LayoutInflater layoutInflater;
    private ArrayList<ScanItem> items;
    private Context context;

    public ScanResultAdapter(Context context, ArrayList<ScanItem> items){
        layoutInflater=LayoutInflater.from(context);
        this.items=items;
        this.context=context;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public ScanResultAdapter.ScanViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view=layoutInflater.inflate(R.layout.scan_result_item,parent,false);
        ScanResultAdapter.ScanViewHolder scanViewHolder=new ScanResultAdapter.ScanViewHolder(view);
        return scanViewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates ScanViewHolder.
        bindViewHolder((ScanViewHolder) holder, position);
    }

    public void bindViewHolder(final ScanViewHolder holder, int position) {
        ScanItem scanItem = items.get(position);
        String path=scanItem.getPath();
        File file = new File(path);
        // The channel, and the stream under it, are closed once the row's bytes are read.
        try (FileChannel fileChannel = new FileInputStream(file).getChannel()) {
            // Capacity is end minus start. For example, start 1000 and end 5096 reserve 4096
            // bytes. If end is below start, the negative size throws and the catch below handles
            // it. A heap buffer, since only it has an array.
            ByteBuffer bb = ByteBuffer.allocate((int)(scanItem.getEndOffset()-scanItem.getStartOffset()));
            fileChannel.position(scanItem.getStartOffset());
            fileChannel.read(bb);
            bb.flip();
            bb.compact();
            // array() returns the whole backing array, sized by the capacity, so any bytes the
            // read did not fill stay zero.
            byte[] array = bb.array();
            String header="";
            // The first three bytes become six uppercase hex digits; for bytes 0xFF, 0xD8, 0xFF
            // the header is FFD8FF. A range shorter than three bytes throws here and falls to the
            // catch.
            for(int i=0;i<3;i++)
                header+=String.format("%02X",array[i]);
            Log.v("kml_imggg",header);
            // data not starting with the JPEG signature gets its wrapper bytes stripped
            if(!(header.equals("FFD8FF"))){
                // Drops four bytes from the front and three from the end; a 100-byte array keeps
                // indices 4 to 96, which is 93 bytes. Fewer than seven bytes make the range
                // invalid, and the exception goes to the catch.
                array= Arrays.copyOfRange(array,4,array.length-3);
                Log.v("kml_imggg","ici");
            }
            // Glide decodes the bytes as a bitmap, caches it on disk, crops it to fill the view
            // and skips the fade-in.
            Glide.with(context)
                    .asBitmap()
                    .load(array)
                    .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL).centerCrop().dontAnimate())
                    .into(holder.image);
            bb.clear();
        }
        catch (Exception e){
            e.printStackTrace();
            // A recycled row would otherwise keep, or later get, the image of its previous item.
            Glide.with(context).clear(holder.image);
        }

        // Installed before setChecked below, so restoring the stored state calls this listener,
        // which just writes the same value back to the item.
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Looks the item up by the holder's current position rather than the bound one, so
                // it follows the row if items shift.
                items.get(holder.getAdapterPosition()).setChecked(isChecked);
            }
        });
        holder.checkBox.setChecked(items.get(position).isChecked());
        // Tapping the card flips the checkbox, whose listener above then updates the model.
        holder.card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                holder.checkBox.setChecked(!items.get(holder.getAdapterPosition()).isChecked());
            }
        });
    }

    public class ScanViewHolder extends RecyclerView.ViewHolder{

        private ImageView image;
        private CheckBox checkBox;
        private CardView card;

        private ScanViewHolder(View itemView) {
            super(itemView);
            image=(ImageView)itemView.findViewById(R.id.imgItem);
            checkBox=(CheckBox)itemView.findViewById(R.id.checkItem);
            card=(CardView)itemView.findViewById(R.id.cardItem);
        }
    }

    /**
     * Returns a new list, in adapter order, of the same ScanItem objects that are checked; the
     * list is empty when none are.
     */
    public ArrayList<ScanItem> getCheckedItems(){
        ArrayList<ScanItem> c=new ArrayList<>();
        for(int i=0;i<items.size();i++) {
            if(items.get(i).isChecked())
                c.add(items.get(i));
        }
        return c;
    }

    /**
     * Only the model is cleared; checkboxes on screen show the change once their rows are bound
     * again.
     */
    public void uncheckAll(){
        for(int i=0;i<items.size();i++)
            items.get(i).setChecked(false);
    }
}
