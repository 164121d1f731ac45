/*
 * Builds a card that inflates card_layout into itself and sets itself up from XML attributes.
 * Those attributes give a tinted, faded image, a title, a description and flags for three optional
 * sections: a transparency slider with its percentage label and a grid, a list, and a radio group
 * of six position buttons. init must run before readAttr, because readAttr writes into the views
 * that init looks up. Getters hand those views to callers to fill and listen to, and setters
 * change the image's tint, drawable and alpha later.
 */
package com.pro.volumeppro;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

public class CardLayout extends CardView {


    TextView title, description, transparencyPercentage;
    ImageView cardImage;
    SeekBar transparency;
    GridLayout gridLayout;
    ListView listView;
    RadioButton topLeft, centerLeft, bottomLeft,
            topRight, centerRight, bottomRight;


    RadioGroup radioGroup;

    String titleString, descriptionString;
    int cardImageColor;
    int image;
    int imageAlpha;
    boolean gridBoolean;
    boolean listBoolean;
    boolean radioBoolean;
    TypedArray typedArray;
    SharedPreferences preferences;
    final String VOLUME_PREFERENCES = "VolumePPreference";


    /**
     * This constructor neither inflates card_layout nor reads attributes, so every view field
     * stays unset.
     */
    public CardLayout(Context context) {
        super(context);
    }

    public CardLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
        readAttr(context,attrs);
    }

    public CardLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
        readAttr(context,attrs);
    }

    private void init(){

        preferences = getContext().getSharedPreferences(VOLUME_PREFERENCES,Context.MODE_PRIVATE);
        LayoutInflater.from(getContext()).inflate(R.layout.card_layout,this);

        cardImage = findViewById(R.id.card_image);
        title = findViewById(R.id.title);
        description = findViewById(R.id.description);
        transparencyPercentage = findViewById(R.id.transparency_percentage);


        transparency = findViewById(R.id.transparency);
        gridLayout = findViewById(R.id.grid);
        listView = findViewById(R.id.listview);
        radioGroup = findViewById(R.id.radio);
        topLeft = findViewById(R.id.topLeft);
        centerLeft = findViewById(R.id.centerLeft);
        bottomLeft = findViewById(R.id.bottomLeft);
        topRight = findViewById(R.id.topRight);
        centerRight = findViewById(R.id.centerRight);
        bottomRight = findViewById(R.id.bottomRight);

    }

    private void readAttr(Context context, AttributeSet attrs ){

        // The attribute array is read in full before recycle(), and it is not touched after that.
        typedArray = context.obtainStyledAttributes(attrs, R.styleable.CardLayout);

        // When no colour is given, the gray colour resource is used, and MULTIPLY then darkens the
        // image toward it.
        cardImageColor = typedArray.getInt(R.styleable.CardLayout_cardImageColor, getResources().getColor(R.color.gray));
        // When the attribute is missing, the value is 0.
        image = typedArray.getResourceId(R.styleable.CardLayout_image, 0);
        // Alpha runs from 0 to 255, so the default of 102 gives 102 / 255 = 40% opacity.
        imageAlpha = typedArray.getInt(R.styleable.CardLayout_imageAlpha, 102);
        // getString returns null when the attribute is absent, and setText(null) then shows empty
        // text.
        titleString = typedArray.getString(R.styleable.CardLayout_cardTitle);
        descriptionString = typedArray.getString(R.styleable.CardLayout_description);
        gridBoolean = typedArray.getBoolean(R.styleable.CardLayout_grid, false);
        listBoolean = typedArray.getBoolean(R.styleable.CardLayout_list, false);
        radioBoolean = typedArray.getBoolean(R.styleable.CardLayout_radio, false);
        typedArray.recycle();

        cardImage.setColorFilter(cardImageColor, PorterDuff.Mode.MULTIPLY);
        cardImage.setImageDrawable(getResources().getDrawable(image));
        cardImage.setImageAlpha(imageAlpha);
        title.setText(titleString);
        description.setText(descriptionString);

        // The grid flag shows or hides the percentage label, the slider and the grid together, and
        // GONE also frees their layout space.
        if (gridBoolean) {
            transparencyPercentage.setVisibility(VISIBLE);
            transparency.setVisibility(VISIBLE);
            gridLayout.setVisibility(VISIBLE);
        } else {
            transparencyPercentage.setVisibility(GONE);
            transparency.setVisibility(GONE);
            gridLayout.setVisibility(GONE);
        }

        // The list and the radio group each follow their own flag and default to hidden.
        if (listBoolean) {
            listView.setVisibility(VISIBLE);
        } else {
            listView.setVisibility(GONE);
        }

        if (radioBoolean) {
            radioGroup.setVisibility(VISIBLE);
        } else {
            radioGroup.setVisibility(GONE);
        }



    }

    /**
     * This replaces any earlier tint, including the one set from XML.
     */
    public void setCardImageColor(int color){
        cardImage.setColorFilter(color,PorterDuff.Mode.MULTIPLY);
    }

    public void setCardImageDrawable(Drawable drawable){
        cardImage.setImageDrawable(drawable);
    }

    public TextView getDescription() {
        return description;
    }

    public TextView getTransparencyPercentage() {
        return transparencyPercentage;
    }

    /**
     * The slider is hidden unless the grid attribute is true, so its value matters only on cards
     * that set that attribute.
     */
    public SeekBar getTransparency() {
        return transparency;
    }

    public GridLayout getGridLayout() {
        return gridLayout;
    }

    public ListView getListView() {
        return listView;
    }

    /**
     * The value runs from 0 to 255 and overrides the imageAlpha attribute.
     */
    public void setImageAlpha(int alpha){
        cardImage.setImageAlpha(alpha);
    }

    /**
     * These six buttons sit in radioGroup, so they are visible only on cards whose radio attribute
     * is true.
     */
    public RadioButton getTopLeft() {
        return topLeft;
    }

    public RadioButton getCenterLeft() {
        return centerLeft;
    }

    public RadioButton getBottomLeft() {
        return bottomLeft;
    }

    public RadioButton getTopRight() {
        return topRight;
    }

    public RadioButton getCenterRight() {
        return centerRight;
    }

    public RadioButton getBottomRight() {
        return bottomRight;
    }

}
