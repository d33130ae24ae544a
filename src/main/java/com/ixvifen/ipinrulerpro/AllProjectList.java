/*
 * Backs the project list with rows of dataproject. It caches nothing and re-queries the shared
 * cursor on every getCount and getView call. The row at a position is the offset into the table
 * sorted by lastdate descending, the same mapping AllProject's click handlers use.
 */
package com.ixvifen.ipinrulerpro;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class AllProjectList extends BaseAdapter {

    private GlobalVariable globalVariable;
    private LayoutInflater mInflater;
    private RelativeLayout image;
    private TextView name;

    public AllProjectList(GlobalVariable globalVariable) {
        this.globalVariable = globalVariable;
        mInflater=(LayoutInflater)this.globalVariable.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row view is inflated and rescaled on every call, and convertView is ignored.
        FixScale.Scale=true;
        FixScale.initial(globalVariable.activity);
        convertView=mInflater.inflate(R.layout.all_project_list,null);
        FixScale.changeAllViewSize(convertView.findViewById(R.id.all_project_list));
        globalVariable.rawQuery("select * from dataproject order by lastdate desc limit " + position + ",1");
        if(globalVariable.cursor.moveToNext()) {
            image=convertView.findViewById(R.id.image);
            name=convertView.findViewById(R.id.name);
            image.setBackgroundResource(getFolderColor(globalVariable.GetDBData("foldercolor")));
            // The number and name are joined with no separator, so number "A1" and name "Home"
            // display as "A1Home".
            name.setText(globalVariable.GetDBData("number") + globalVariable.GetDBData("name"));
        }
        globalVariable.cursor.close();
        return convertView;
    }

    /**
     * Codes "2" to "7" map to colored folder icons; "1" and any unknown code fall back to gray.
     */
    private int getFolderColor(String colorcode) {
        int folderRes=R.drawable.allpj_folder_gray;
        switch (colorcode) {
            case "2":  folderRes=R.drawable.allpj_folder_red;  break;
            case "3":  folderRes=R.drawable.allpj_folder_orange;  break;
            case "4":  folderRes=R.drawable.allpj_folder_yellow;  break;
            case "5":  folderRes=R.drawable.allpj_folder_green;  break;
            case "6":  folderRes=R.drawable.allpj_folder_blue;  break;
            case "7":  folderRes=R.drawable.allpj_folder_purple;  break;
            case "1":  folderRes=R.drawable.allpj_folder_gray;  break;
        }
        return folderRes;
    }


    @Override
    public int getCount() {
        // Counts every project row; this count must match the rows that the offset queries in
        // getView can reach.
        globalVariable.rawQuery("select * from dataproject");
        int length=globalVariable.cursor.getCount();
        globalVariable.cursor.close();
        return length;
    }

    @Override
    public Object getItem(int position) {
        // The position itself serves as both the item and its id, because the rows are read by
        // offset rather than kept in memory.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
