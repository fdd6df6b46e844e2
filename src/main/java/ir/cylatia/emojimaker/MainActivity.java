/*
 * Lets the user build a face from three stacked image views (head, eyes, mouth) by picking
 * drawables from a grid dialog, then saves the composed layout as a PNG on external storage. Each
 * part button fills myImages with drawable names built from a running counter and opens the shared
 * picker. The picker's adapter and its click handler both turn those names into resource ids, and
 * num records which image view a pick goes to. A counter kept in SharedPreferences names each
 * saved file, so numbering carries over between launches.
 */
package ir.cylatia.emojimaker;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class MainActivity extends AppCompatActivity {
    private Button btnSave, btnHead, btnEye, btnMouth;
    RelativeLayout faceLayout;
    ImageView iHead, iEye, iMouth;
    private String[] myImages;
    SharedPreferences shared;
    SharedPreferences.Editor editor;
    String myPrefs = "Prefs";
    String myNumOfEmoji = "Num Of Emoji";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        shared = getSharedPreferences(myPrefs, MODE_PRIVATE);
        editor = shared.edit();
        // The field initializer runs before onCreate, so on first launch the stored value defaults
        // to 0.
        numOfEmoji = shared.getInt(myNumOfEmoji, numOfEmoji);

        faceLayout = findViewById(R.id.face);

        iHead = findViewById(R.id.iHead);
        iEye = findViewById(R.id.iEye);
        iMouth = findViewById(R.id.iMouth);

        btnHead = findViewById(R.id.btnHead);
        btnEye = findViewById(R.id.btnEye);
        btnMouth = findViewById(R.id.btnMouth);
        btnSave = findViewById(R.id.btnSave);

        btnHead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // With imageLength 5 and headNumber 1, s becomes "glasscircle1,...,glasscircle5,".
                // split drops the trailing empty entry, leaving exactly 5 names. headNumber ends
                // at 6, and showPicDialog resets it to 1, so every click rebuilds names 1 to 5.
                String s = "";
                for (int i = 0; i < imageLength; i++) {
                    s += "glasscircle" + headNumber + ",";
                    headNumber++;
                }

                myImages = s.split(",");

                showPicDialog();
                // num is set after the dialog is shown, but show does not block. Item clicks are
                // handled later on the UI thread, so they see this value.
                num = 0;

            }
        });

        btnEye.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String s = "";
                for (int i = 0; i < imageLength; i++) {
                    s += "animeeyes" + eyeNumber + ",";
                    eyeNumber++;
                }

                myImages = s.split(",");

                showPicDialog();
                // Tells the picker to route the chosen drawable to the eye view.
                num = 1;


            }
        });

        btnMouth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String s = "";
                for (int i = 0; i < imageLength; i++) {
                    s += "flatmouth" + mouthNumber + ",";
                    mouthNumber++;
                }

                myImages = s.split(",");

                showPicDialog();
                // Tells the picker to route the chosen drawable to the mouth view.
                num = 2;


            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showSavedDialog();

            }

        });

    }

    private int headNumber = 1;
    private int eyeNumber = 1;
    private int mouthNumber = 1;

    private int num = 0;
    private int numOfEmoji = 0;

    private void showPicDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.grid_dialog);

        // Resetting here, after the caller's loop has run, keeps the next button press from
        // continuing where this one stopped.
        headNumber = 1;
        eyeNumber = 1;
        mouthNumber = 1;

        GridView gridView = dialog.findViewById(R.id.gridDialog);

        // The adapter reads myImages lazily in getView, so the array must already be filled before
        // the grid is shown.
        gridView.setAdapter(new EmojiAdapter(this));

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Looks up the same name the adapter showed at this position. getIdentifier
                // returns 0 when no drawable has that name.
                int id2 = getResources().getIdentifier(myImages[position], "drawable", getPackageName());

                if (num == 0)
                    iHead.setImageResource(id2);

                else if (num == 1)
                    iEye.setImageResource(id2);

                else if (num == 2)
                    iMouth.setImageResource(id2);

                dialog.dismiss();

            }
        });

        Button btnCancel = dialog.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();

            }
        });

        Button btnDelete = dialog.findViewById(R.id.btnDeleteImage);
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The delete button clears the current part by showing back0 in place of a picked
                // image.
                if (num == 0)
                    iHead.setImageResource(R.drawable.back0);
                else if (num == 1)
                    iEye.setImageResource(R.drawable.back0);
                else if (num == 2)
                    iMouth.setImageResource(R.drawable.back0);

                dialog.dismiss();

            }
        });

        dialog.show();
    }

    /**
     * This one value sets both how many names each button builds and how many cells the grid
     * reports. Keeping them equal keeps getView's index inside myImages.
     */
    private int imageLength = 5;

    public class EmojiAdapter extends BaseAdapter {
        private Context mContext;

        public EmojiAdapter(Context c) {
            mContext = c;
        }

        /**
         * The grid shows one cell per name in myImages, since both come from imageLength.
         */
        public int getCount() {
            return imageLength;
        }

        /**
         * The item click handler indexes myImages by position directly, so getItem and getItemId
         * are not used for selection.
         */
        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        // create a new ImageView for each item referenced by the Adapter
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new ImageView is made on every call; convertView is not reused.
            ImageView imageView = new ImageView(mContext);

            int id2 = getResources().getIdentifier(myImages[position], "drawable", getPackageName());
            imageView.setImageResource(id2);

            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // GridView.LayoutParams takes pixel sizes, so each cell is 90 by 90 pixels whatever
            // the screen density.
            imageView.setLayoutParams(new GridView.LayoutParams(90, 90));

            return imageView;
        }
    }

    private void showSavedDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);

        dialog.setMessage(R.string.saved_message);

        dialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The drawing cache must be enabled before getDrawingCache can return a bitmap of
                // the whole face layout. createBitmap then copies it into a separate bitmap.
                faceLayout.setDrawingCacheEnabled(true);

                Bitmap bitmap = Bitmap.createBitmap(faceLayout.getDrawingCache());

                File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Emoji Maker/");
                // The result of mkdirs is not checked. If the folder is missing, opening the
                // stream throws and the catch block shows the error message.
                folder.mkdirs();

                // For example, with numOfEmoji at 3, the file is named after the app name followed
                // by "3.png".
                String nameOfEmoji = getResources().getString(R.string.app_name) + numOfEmoji + ".png";

                File outputFile = new File(folder, nameOfEmoji);

                OutputStream outputStream = null;

                try {
                    outputStream = new FileOutputStream(outputFile);
                    // compress reports failure by returning false, so it is turned into an
                    // IOException. That sends it to the same catch path as stream errors.
                    if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)) {
                        throw new IOException("Could not write " + outputFile);
                    }
                    outputStream.flush();
                    outputStream.close();
                    Toast.makeText(MainActivity.this, "Image Saved to SD Card/Emoji Maker/" + nameOfEmoji, Toast.LENGTH_SHORT).show();
                    // The counter advances and is committed only after the image is written. If
                    // saving fails, the same file name is reused on the next save.
                    numOfEmoji++;
                    editor.putInt(myNumOfEmoji, numOfEmoji);
                    // commit writes the preferences synchronously before returning.
                    editor.commit();
                } catch (Exception e) {
                    Toast.makeText(MainActivity.this, R.string.checked_sd, Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                } finally {
                    // Closes the stream when an exception skipped the close in the try block.
                    try {
                        if (outputStream != null) {
                            outputStream.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            }
        });

        dialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Dismissing without saving leaves the counter and storage untouched.
                dialog.dismiss();

            }
        });

        AlertDialog alertDialog = dialog.create();
        alertDialog.show();

    }

}
