/*
 * Feeds a list of AppItem objects to a list or grid widget, drawing each entry with its
 * background, its image or a default icon, and its name. Rows are inflated from a tablet or phone
 * layout only when no recycled view is passed in. A GradientWrapper finds and caches the row's
 * child views, but a new wrapper is made on every getView call, so that cache lasts for one call
 * only. A null list gives a count of zero and a null item.
 */
package com.zensara.model.apps;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zensara.easyrote.R;
import com.zensara.util.device.DeviceInfo;

import java.util.List;

public class GradientAdapter extends BaseAdapter 
{
    List<AppItem> childs = null;
    Context mContext;
    
    public GradientAdapter(Context context, List<AppItem> items) 
    {
        childs = items;
        mContext=context;
    }

    public View getView(int position, View convertView, ViewGroup parent) 
    {
        // Reuses a recycled row when one is given, so only the contents below are reset.
        View row = convertView;
        if (row == null)
        {
            if(DeviceInfo.isTabletPC())
            {
                LayoutInflater inflater = LayoutInflater.from(mContext);
                row = inflater.inflate(R.layout.app_one_flat, null);   
            }
            else
            {
                LayoutInflater inflater = LayoutInflater.from(mContext);
                row = inflater.inflate(R.layout.app_one, null);              
            }
        }
        
        GradientWrapper wrapper = new GradientWrapper(row);
        
        if (childs != null)
        {
            AppItem appItem = childs.get(position);
            wrapper.getLinearLayout().setBackgroundResource(appItem.backgroundResource());
            
            // draw pictures
            Uri img = appItem.img();
            // A missing PNG makes img() return null, which selects the default icon.
            if (img == null) 
                wrapper.getImageView().setImageResource(R.drawable.app_default_icon);
            else
                wrapper.getImageView().setImageURI(img);
            
            wrapper.getTextView().setText(appItem.name());
        }
        
        return(row);
    }
    
    public int getCount() 
    {
        return childs != null ? childs.size() : 0;
    }

    public Object getItem(int position) 
    {
        return childs != null ? childs.get(position) : null;
    }

    public long getItemId(int position) 
    {
        // The id is the hash of the item's string id, so two items may share one. A position past
        // the end gives 0.
        return childs.size() > position ?
            childs.get(position).id().hashCode()  : 0;
    }
    
    /**
     * Looks up each child view on first use and keeps it for later calls on the same wrapper.
     */
    class GradientWrapper 
    {
        View row = null;
        LinearLayout ll = null;
        ImageView ib = null;
        TextView tv = null;

        GradientWrapper(View row) 
        {
            this.row=row;
        }

        LinearLayout getLinearLayout() 
        {
            if (ll == null) 
            ll = (LinearLayout) row.findViewById(R.id.ll);
            return(ll);
        }
        
        ImageView getImageView()
        {
            if(ib == null)
                ib = (ImageView)row.findViewById(R.id.ItemImage);
            return(ib);
        }
        
        TextView getTextView()
        {
            if(tv == null)
                tv = (TextView)row.findViewById(R.id.ItemText);
            return(tv);
        }
    }
}
