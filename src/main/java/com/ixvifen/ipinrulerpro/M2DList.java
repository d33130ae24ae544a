/*
 * Adapter that builds the rows of a project's measurement log from the "datalist" table. Each
 * getView call runs two queries through the shared static GlobalVariable.cursor: the first finds
 * the newest record's id, the second fetches the record at the requested position by ascending
 * time. The record's "type" column picks the layout, and the row fields are then filled from that
 * record. setUnit and setMultiply change how ChangeDistance and ChangeFeet convert and label
 * stored values. getCount must filter on the same project as getView, because list positions index
 * that same set of rows.
 */
package com.ixvifen.ipinrulerpro;

import android.content.Context;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

public class M2DList extends BaseAdapter {
    /**
     * Scale factor applied to stored measurements, raised to the row's power (1, 2 or 3), so area
     * and volume values are scaled by its square or cube; "cft" ignores it.
     */
    private double Multiply = 1;
    /**
     * Selects the number format and unit label; "cft" and "ft" get special handling in getView and
     * ChangeDistance.
     */
    private String Unit = "cm";
    private LayoutInflater mInflater;
    private GlobalVariable globalVariable;
    /**
     * Reassigned on every getView from the newly inflated row; ShowIcon reads the field "line", so
     * it must be assigned before ShowIcon runs.
     */
    private TextView time, calculate, distance, unit, pow,memo;
    private ImageView icon,image,line,newone;
    /**
     * Id of the newest record in the project, used to show the "new" marker; if the query finds no
     * row it keeps the value from the previous call.
     */
    private String TopNew = "";

    /**
     * The inflater comes from globalVariable.context, so the context must already be set when the
     * adapter is built.
     */
    public M2DList(GlobalVariable variable){
        globalVariable = variable;
        mInflater = (LayoutInflater)globalVariable.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String String_Time = "";
        // Turns scaling on and initialises it against the activity before any inflated layout is
        // resized with changeAllViewSize.
        FixScale.Scale = true;
        FixScale.initial(globalVariable.activity);

        // Newest is latest time, with ties going to the larger id.
        globalVariable.rawQuery("select * from datalist where project = " + DatabaseUtils.sqlEscapeString(globalVariable.Project) + " order by time desc,id desc limit 1");
        if ((GlobalVariable.cursor.moveToNext())) {
            TopNew = globalVariable.GetDBData("id");
        }

        View tempView = convertView;
        // The "limit offset,1" form returns only the row at this position, with position 0 being
        // the oldest record. If no row matches, or its type is not handled, convertView is
        // returned unchanged.
        globalVariable.rawQuery("select * from datalist where project = " + DatabaseUtils.sqlEscapeString(globalVariable.Project) + " order by time asc,id asc limit "+ position + ",1");
        if ((GlobalVariable.cursor.moveToNext())) {
            // Stored times use "yyyy/MM/dd HH:mm:ss"; rows show only hours and minutes, so a
            // stored time ending in 14:05:33 shows "14:05". A parse failure leaves the time blank.
            SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
            try {
                String_Time = globalVariable.GetDBData("time");
                SimpleDateFormat oldFormatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                String_Time = formatter.format(oldFormatter.parse(String_Time));
            } catch (Exception e) {
                e.printStackTrace();
                String_Time = "";
            }
            // Types 0 to 3 are measurement rows, 4 is a calculation row, 5 and 6 are photo rows
            // and 1000 is a date header.
            switch (globalVariable.GetDBData("type")) {
                case "0":
                case "1":
                case "2":
                case "3":
                    tempView = mInflater.inflate(R.layout.m2d_list, null);
                    FixScale.changeAllViewSize(tempView.findViewById(R.id.m2d_list));
                    icon = (ImageView)tempView.findViewById(R.id.icon);
                    time = (TextView) tempView.findViewById(R.id.time);
                    calculate = (TextView)tempView.findViewById(R.id.calculate);
                    distance = (TextView)tempView.findViewById(R.id.distance);
                    unit = (TextView)tempView.findViewById(R.id.unit);
                    pow = (TextView)tempView.findViewById(R.id.pow);
                    line = (ImageView)tempView.findViewById(R.id.line);
                    memo = (TextView)tempView.findViewById(R.id.memo);
                    newone =(ImageView)tempView.findViewById(R.id.newone);

                    // The tag carries the record id, since getItem and getItemId only return the
                    // position.
                    tempView.setTag(globalVariable.GetDBData("id"));
                    ShowIcon(icon, globalVariable.GetDBData("type"), globalVariable.GetDBData("number"));
                    memo.setText(globalVariable.GetDBData("memo"));
                    if(TopNew.equals(globalVariable.GetDBData("id"))){
                        newone.setVisibility(View.VISIBLE);
                    }else{
                        newone.setVisibility(View.GONE);
                    }
                    time.setText(String_Time);
                    calculate.setText(globalVariable.GetDBData("calculate"));

                    if((globalVariable.GetDBData("type").equals("0")) && (Unit.equals("ft"))){
                        // With Unit "ft", ChangeDistance gives decimal feet and ChangeFeet turns
                        // them into feet, inches and sixteenths. The span shrinks the last six
                        // characters to 65% size, which is exactly the two-digit "NN/16\""
                        // fraction. ChangeFeet always produces at least those six characters.
                        SpannableString ss = new SpannableString(ChangeFeet(ChangeDistance(globalVariable.GetDBData("type"),globalVariable.GetDBData("number"),globalVariable.GetDBData("distance"))));
                        ss.setSpan(new AbsoluteSizeSpan((int) (distance.getTextSize() * 0.65)), ss.length() - 6, ss.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        distance.setText(ss);
                    }else{
                        distance.setText(ChangeDistance(globalVariable.GetDBData("type"),globalVariable.GetDBData("number"),globalVariable.GetDBData("distance")));
                    }
                    // Area rows at level 3 get exponent 2 and volume rows at level 4 get exponent
                    // 3. These match the power pairs in ChangeDistance, except type 1 level 3,
                    // which stays at 1 in both.
                    if((globalVariable.GetDBData("type").equals("2")) && (globalVariable.GetDBData("number").equals("3"))){
                        pow.setText("2");
                        pow.setVisibility(View.VISIBLE);
                    }else{
                        if((globalVariable.GetDBData("type").equals("3")) && (globalVariable.GetDBData("number").equals("4"))){
                            pow.setText("3");
                            pow.setVisibility(View.VISIBLE);
                        }else{
                            pow.setText("1");
                            pow.setVisibility(View.GONE);
                        }
                    }
                    // For "cft" the exponent text picks 尺, 坪 or 台升 and the superscript is hidden.
                    // For "ft", type 0 rows get no label because the feet text already carries '
                    // and ". Other "ft" rows fall through to default and show "ft".
                    switch(Unit){
                        case "cft":
                            switch(pow.getText().toString()){
                                case "1":
                                    unit.setText("尺");
                                    break;
                                case "2":
                                    unit.setText("坪");
                                    break;
                                case "3":
                                    unit.setText("台升");
                                    break;
                            }
                            pow.setVisibility(View.GONE);
                            break;
                        case "ft":
                            if(globalVariable.GetDBData("type").equals("0")){
                                unit.setText("");
                                break;
                            }
                        default:
                            unit.setText(Unit);
                            break;
                    }
                    break;
                // Calculation rows show the stored distance text as is, with no conversion, icon
                // or unit.
                case "4":
                    tempView = mInflater.inflate(R.layout.m2d_list_cal, null);
                    FixScale.changeAllViewSize(tempView.findViewById(R.id.m2d_list_cal));
                    time = (TextView) tempView.findViewById(R.id.time);
                    line = (ImageView)tempView.findViewById(R.id.line);
                    calculate = (TextView)tempView.findViewById(R.id.calculate);
                    distance = (TextView)tempView.findViewById(R.id.distance);
                    memo = (TextView)tempView.findViewById(R.id.memo);
                    newone =(ImageView)tempView.findViewById(R.id.newone);

                    time.setText(String_Time);
                    memo.setText(globalVariable.GetDBData("memo"));
                    calculate.setText(globalVariable.GetDBData("calculate"));
                    distance.setText(globalVariable.GetDBData("distance"));
                    if(TopNew.equals(globalVariable.GetDBData("id"))){
                        newone.setVisibility(View.VISIBLE);
                    }else{
                        newone.setVisibility(View.GONE);
                    }
                    break;
                case "5":
                case "6":
                    // Type 5 uses the portrait layout and type 6 the landscape one; both share the
                    // root id m2d_list_image used for scaling.
                    if(globalVariable.GetDBData("type").equals("5")){
                        tempView = mInflater.inflate(R.layout.m2d_list_image_p, null);
                    }else{
                        tempView = mInflater.inflate(R.layout.m2d_list_image_l, null);
                    }
                    FixScale.changeAllViewSize(tempView.findViewById(R.id.m2d_list_image));
                    image = (ImageView)tempView.findViewById(R.id.image);
                    time = (TextView) tempView.findViewById(R.id.time);
                    line = (ImageView)tempView.findViewById(R.id.line);
                    memo = (TextView)tempView.findViewById(R.id.memo);
                    newone =(ImageView)tempView.findViewById(R.id.newone);

                    time.setText(String_Time);
                    memo.setText(globalVariable.GetDBData("memo"));
                    if(TopNew.equals(globalVariable.GetDBData("id"))){
                        newone.setVisibility(View.VISIBLE);
                    }else{
                        newone.setVisibility(View.GONE);
                    }
                    if (!globalVariable.GetDBData("photo").equals("")) {
                        try {
                            // Photos are read from TempDir/Project/<photo>_m.jpg. If the file is
                            // missing, the image view keeps its layout default.
                            File photo = new File(globalVariable.TempDir + "/" + globalVariable.Project + "/" + globalVariable.GetDBData("photo") + "_m.jpg");
                            if(photo.exists()){
                                BitmapFactory.Options options2 = new BitmapFactory.Options();
                                // A sample size of 4 decodes at a quarter of the width and height,
                                // so one sixteenth of the pixels.
                                options2.inSampleSize = 4; //縮小倍率
                                Bitmap bitmap = BitmapFactory.decodeFile(photo.getPath(), options2);
                                image.setImageBitmap(bitmap);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case "1000":
                    // date header row
                    tempView = mInflater.inflate(R.layout.m2d_list_time, null);
                    FixScale.changeAllViewSize(tempView.findViewById(R.id.m2d_list_time));
                    time = (TextView) tempView.findViewById(R.id.time);
                    String_Time = "";
                    // Header rows show the date part only, e.g. a stored "yyyy/MM/dd HH:mm:ss"
                    // value becomes "yyyy.MM.dd".
                    SimpleDateFormat formatter2 = new SimpleDateFormat("yyyy.MM.dd");
                    try {
                        String_Time = globalVariable.GetDBData("time");
                        SimpleDateFormat oldFormatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                        String_Time = formatter2.format(oldFormatter.parse(String_Time));
                    } catch (Exception e) {
                        e.printStackTrace();
                        String_Time = "";
                    }
                    time.setText(String_Time);
                    break;
            }
        }
        // Closes the cursor from the position query after all column reads for this row are done.
        GlobalVariable.cursor.close();

        return tempView;
    }

    public void setUnit(String Unit){
        this.Unit = Unit;
    }
    public void setMultiply(double Multiply){
        this.Multiply = Multiply;
    }

    /**
     * Returns the display text for a stored distance. Type 4 returns it untouched; any other type
     * is parsed as a double, so non-numeric text throws NumberFormatException here. Power starts
     * at 1 and changes only for the area and volume pairs below. Example: data 25000, Multiply
     * 0.01, power 2 gives 25000 × 0.0001 = 2.5.
     */
    public String ChangeDistance(String type, String level, String distance){
        String return_text = "";
        double return_double = 0;
        int power=1;
        if(type.equals("4")){
            return_text = distance;
        }else{
            double data=Double.parseDouble(globalVariable.ChangePoint(distance));

            if((type.equals("1")) && (level.equals("3"))){
                power=1;
            }else{
                if((type.equals("2")) && (level.equals("3"))){
                    power=2;
                }else{
                    if((type.equals("3")) && (level.equals("4"))){
                        power=3;
                    }
                }
            }
            // "cft" ignores Multiply and divides by a fixed constant for each power: centimetres
            // per 尺 (10/33 m), per 坪 and per 台升.
            if(Unit.equals("cft")){
                // Power is always 1, 2 or 3 at this point, so one case always sets return_double.
                // Example: 303.03 at power 1 gives 10.0, shown as "10".
                switch (power){
                    case 1:
                        return_double = (data) / (30.303);
                        break;
                    case 2:
                        return_double = (data) / (33057.85);
                        break;
                    case 3:
                        return_double = (data) / (1804.0);
                        break;
                }
            }else{
                return_double = data*Math.pow(Multiply,power);
            }
            // "cm" keeps one decimal, "m" three and all other units two. '#' digits drop trailing
            // zeros, so 12.30 in cm shows "12.3". DecimalFormat rounds half-even by default.
            DecimalFormat df = new DecimalFormat("#.###");
            switch (Unit){
                case "cm":
                    df.applyPattern("#.#");
                    break;
                case "m":
                    df.applyPattern("#.###");
                    break;
                default:
                    df.applyPattern("#.##");
                    break;
            }
            return_text = df.format(return_double);
        }
        return return_text;
    }

    /**
     * Splits decimal feet into whole feet, whole inches and sixteenths of an inch (0.15875 cm =
     * 2.54 / 16), truncating each part rather than rounding. Example: "5.3" gives 161.544 cm, then
     * 5 ft with 9.144 cm left, 3 in with 1.524 cm left, floor(9.6) = 9, so the result is 5'3
     * 09/16".
     */
    public String ChangeFeet(String feetText){
        double data = Double.parseDouble(globalVariable.ChangePoint(feetText));
        double centimetres = data * (30.48);

        int feet = (int)(centimetres / (30.48));
        centimetres = centimetres - feet * (30.48);

        int inch = (int)(centimetres / (2.54));
        centimetres = centimetres - inch * (2.54);

        int sixteenth = (int)Math.floor(centimetres / (0.15875));

        String return_text;
        // Zero leading parts are dropped: 0.05 ft is 1.524 cm, giving only "09/16\"". A value with
        // no whole feet but some inches gives e.g. "3 09/16\"".
        if (feet == 0 && inch == 0)
            return_text = String.format("%02d/16\"", sixteenth);
        else
        if (feet == 0)
            return_text = String.format("%d %02d/16\"", inch, sixteenth);
        else
            return_text = String.format("%d'%d %02d/16\"", feet, inch, sixteenth);

        return return_text;
    }

    
    @Override
    public int getCount() {
        // Runs a full query on every call just to count rows. Date header rows of type 1000 are
        // stored records, so they are counted as positions too.
        globalVariable.rawQuery("select * from datalist where project = " + DatabaseUtils.sqlEscapeString(globalVariable.Project));
        int count = GlobalVariable.cursor.getCount();
        GlobalVariable.cursor.close();
        return count;
    }

    @Override
    public Object getItem(int position) {
        // Returns the boxed position; callers needing the record id read it from the row view's
        // tag.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    /**
     * Hides the divider of the row being built and picks a background drawable by type and level.
     * Combinations not listed leave the layout's default background.
     */
    private void ShowIcon(ImageView icon, String type, String number){
        line.setVisibility(View.GONE);
        switch(type){
            case "0":
                icon.setBackgroundResource(R.drawable.log_line);
                break;
            case "1":
                switch(number){
                    case "1":
                        icon.setBackgroundResource(R.drawable.log_bi_1);
                        break;
                    case "2":
                        icon.setBackgroundResource(R.drawable.log_bi_2);
                        break;
                    case "3":
                        icon.setBackgroundResource(R.drawable.log_bi_3);
                        break;
                }
                break;
            case "2":
                switch(number){
                    case "1":
                        icon.setBackgroundResource(R.drawable.log_area_1);
                        break;
                    case "2":
                        icon.setBackgroundResource(R.drawable.log_area_2);
                        break;
                    case "3":
                        icon.setBackgroundResource(R.drawable.log_area_3);
                        break;
                }
                break;
            case "3":
                switch(number){
                    case "1":
                        icon.setBackgroundResource(R.drawable.log_vol_1);
                        break;
                    case "2":
                        icon.setBackgroundResource(R.drawable.log_vol_2);
                        break;
                    case "3":
                        icon.setBackgroundResource(R.drawable.log_vol_3);
                        break;
                    case "4":
                        icon.setBackgroundResource(R.drawable.log_vol_4);
                        break;
                }
                break;
        }
    }
    /**
     * Loads TempDir/filename at a quarter of the width and height into the given view; a missing
     * file or decode error leaves the view as it was.
     */
    private void ShowPic(ImageView icon, String filename){
        try{
            File photo=new File(globalVariable.TempDir + "/" + filename);
            if (photo.exists()){
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 4;  //縮小倍率
                Bitmap bitmap = BitmapFactory.decodeFile(photo.getPath(),options);
                icon.setImageBitmap(bitmap);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
}
