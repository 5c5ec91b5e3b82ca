// Stand-in for afzkl's ColorPickerDialogFragment: a support-library dialog, built in code, with a
// row of colour swatches, A, R, G, B sliders and a preview. OK reports the colour through
// onColorSelected and closing reports onDialogDismissed, to the listener given with
// setColorSelectorListener.
package afzkl.development.colorpickerview.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

public class ColorPickerDialogFragment extends DialogFragment {

    public interface ColorPickerDialogListener {
        void onColorSelected(int dialogId, int color);

        void onDialogDismissed(int dialogId);
    }

    private static final int[] SWATCHES = { Color.BLACK, Color.WHITE, Color.GRAY, Color.RED,
            0xFFFF9800, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA };

    private ColorPickerDialogListener listener;
    private int dialogId;
    private int color;
    private View preview;
    private final SeekBar[] bars = new SeekBar[4]; // A, R, G, B

    /**
     * The stub ignores title, okText and showAlpha, unlike afzkl's dialog, which shows the title,
     * uses okText for its button and shows the alpha slider only when showAlpha is set.
     */
    public static ColorPickerDialogFragment newInstance(int dialogId, String title, String okText,
            int initialColor, boolean showAlpha) {
        Bundle args = new Bundle();
        args.putInt("id", dialogId);
        args.putInt("color", initialColor);
        ColorPickerDialogFragment f = new ColorPickerDialogFragment();
        f.setArguments(args);
        return f;
    }

    public void setColorSelectorListener(ColorPickerDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        dialogId = args.getInt("id");
        color = args.getInt("color");
        int pad = (int) (16 * getResources().getDisplayMetrics().density);

        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        preview = new View(getActivity());
        root.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 3 * pad));

        LinearLayout row = new LinearLayout(getActivity());
        for (final int c : SWATCHES) {
            View swatch = new View(getActivity());
            swatch.setBackgroundColor(c);
            swatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setColor((color & 0xFF000000) | (c & 0xFFFFFF));
                }
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, 2 * pad, 1f);
            lp.setMargins(2, pad / 2, 2, pad / 2);
            row.addView(swatch, lp);
        }
        root.addView(row);

        for (int i = 0; i < 4; i++) {
            final int shift = 24 - 8 * i;
            SeekBar bar = new SeekBar(getActivity());
            bar.setMax(255);
            bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        setColor((color & ~(0xFF << shift)) | (progress << shift));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            bars[i] = bar;
            root.addView(bar);
        }
        setColor(color);

        return new AlertDialog.Builder(getActivity())
                .setView(root)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onColorSelected(dialogId, color);
                    }
                })
                .create();
    }

    /** Sets the colour shown by the preview and the sliders. */
    private void setColor(int c) {
        color = c;
        preview.setBackgroundColor(c);
        for (int i = 0; i < 4; i++) {
            bars[i].setProgress((c >>> (24 - 8 * i)) & 0xFF);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        listener.onDialogDismissed(dialogId);
    }
}
