package app.diary.ui;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.guide.util.ImageUtils;
import es.midetec.culturemapp.App;
import es.midetec.riabilbao.R;

/**
 * Overlay dialog with a blurred copy of the given bitmap behind two buttons. dialogType 1 asks to
 * save changes and 2 asks to delete a visit. Any other value leaves the layout's own texts.
 */
public class GeneralWarningFragment extends Fragment {

    public Bitmap backgroundImage;
    public int dialogType;

    public Button okButton, cancelButton;

    /**
     * The system recreates the fragment with this constructor; onCreate takes the type back from
     * the arguments. The bitmap is too big for the saved state, so a recreated fragment has none.
     */
    public GeneralWarningFragment() {
        this(null, 0);
    }

    public GeneralWarningFragment(Bitmap _bg, int _dialogType) {
        backgroundImage = _bg;
        dialogType = _dialogType;
        Bundle args = new Bundle();
        args.putInt("dialogtype_param", _dialogType);
        setArguments(args);
        App.getLogger().log(GeneralWarningFragment.class, "AvisoGeneralGuardarFragment creado");
    }

    /**
     * Called to do initial creation of a fragment.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dialogType = getArguments().getInt("dialogtype_param");
    }

    /**
     * Called to have the fragment instantiate its user interface view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        return inflater.inflate(
                R.layout.fragment_avisogeneralsicancelar,
                container, false);

    }

    /**
     * Called when the Fragment is no longer in use.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The annotation only silences the lint warning about setBackground. The runtime check below
     * picks the call.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onViewCreated(View view, Bundle savedState) {
        super.onViewCreated(view, savedState);

        /// Set background image
        FrameLayout overlayLayout = (FrameLayout) view.findViewById(R.id.avisogeneralsicancelar_fragment_layout);
        // A recreated fragment has no bitmap and keeps the layout's background.
        if (backgroundImage != null) {
            // setBackground exists only from API 16, so older devices use setBackgroundDrawable.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                overlayLayout.setBackgroundDrawable(new BitmapDrawable(getResources(), ImageUtils.blurBitmap(getActivity(), backgroundImage)));
            else
                overlayLayout.setBackground(new BitmapDrawable(getResources(), ImageUtils.blurBitmap(getActivity(), backgroundImage)));
        }

        okButton = (Button)view.findViewById(R.id.avisogeneralsicancelar_fragment_layout_ok);
        cancelButton = (Button)view.findViewById(R.id.avisogeneralsicancelar_fragment_layout_cancel);

        TextView texttitle = (TextView)view.findViewById(R.id.avisogeneralsicancelar_fragment_layout_text);
        switch (dialogType) {
            case 1:
                texttitle.setText(R.string.warning_save_changes);
                okButton.setText(R.string.warning_ok);
                cancelButton.setText(R.string.warning_ko);
                break;
            case 2:
                texttitle.setText(R.string.warning_delete_visita);
                okButton.setText(R.string.warning_ok_eliminar);
                cancelButton.setText(R.string.warning_ko);
                break;
        }

        // Set listeners
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cancel behaves like the Back key and sets no result here.
                getActivity().onBackPressed();
            }
        });
        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent returnIntent = new Intent();
                // Result code 10 is what tells the caller that OK was pressed.
                getActivity().setResult(10, returnIntent);
                getActivity().finish();
            }
        });
    }

}
