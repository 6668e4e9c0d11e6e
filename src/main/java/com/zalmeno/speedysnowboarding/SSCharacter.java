/*
 * Runs a screen where the player picks a character and a board, and buys locked ones with coins.
 * onCreate loads the saved choice from Player, builds the two rows of image buttons through
 * refreshCharacters and refreshBoards, and shows a preview of the character standing on the
 * rotated board. Buttons for unlocked items share one listener, which switches the choice and
 * saves it. Buttons for locked items share another, which checks the coin balance and opens a
 * confirmation dialog. The item waiting to be bought is held in lookingCharacter or lookingBoard,
 * with lookingIsCharacter saying which, from the click until the dialog callback unlocks it, takes
 * the coins and rebuilds the views.
 */
package com.zalmeno.speedysnowboarding;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class SSCharacter extends AppCompatActivity {

    /**
     * Each button carries one of these tags, so the two shared listeners can tell whether to
     * search the character list or the board list.
     */
    private static final String IMAGE_BUTTON_TAG_CHARACTER = "imageButtonTagCharacter";
    private static final String IMAGE_BUTTON_TAG_BOARD = "imageButtonTagBoard";

    private Context context;
    private LinearLayout characterScroll;
    private LinearLayout boardScroll;

    private ImageView currentCharacterImageView;
    private Character currentCharacter;
    private Board currentBoard;

    /**
     * Local copy of the coin balance. It is read from SSSettings at the end of onCreate and then
     * lowered here on each purchase, so it is not read again.
     */
    private int coinAmount;
    private TextView coinAmountTextView;

    private View.OnClickListener onImageButtonClicked;
    private View.OnClickListener onLockedImageButtonClicked;

    /**
     * Item picked on a locked button, kept until the dialog is answered. lookingIsCharacter tells
     * the dialog callback which of the two to buy, and both items are cleared whichever dialog
     * button is pressed.
     */
    private Character lookingCharacter;
    private Board lookingBoard;
    private boolean lookingIsCharacter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_character);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The application context is used for Player and SSSettings storage and for toasts, while
        // dialogs and buttons are built with the activity itself.
        context = this.getApplicationContext();
        characterScroll = (LinearLayout) findViewById(R.id.layout_linear_character_display);
        boardScroll = (LinearLayout) findViewById(R.id.layout_linear_board_display);
        currentCharacterImageView = (ImageView) findViewById(R.id.imageView_character_current);
        currentCharacter = Player.getPlayerCharacter(context);
        currentBoard = Player.getPlayerBoard(context);
        lookingCharacter = null;
        lookingBoard = null;
        lookingIsCharacter = false;

        // Needs currentCharacter and currentBoard to be loaded first, because the preview is drawn
        // from both.
        displayCurrentCharacterImage();

        // Unlocked buttons have the item id as their view id, set in refreshCharacters and
        // refreshBoards, so a linear search finds the item. stop ends the loop at the first match,
        // and if no id matches, nothing changes.
        onImageButtonClicked = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Character
                if (view.getTag().equals(IMAGE_BUTTON_TAG_CHARACTER)) {
                    int id = view.getId();
                    boolean stop = false;
                    for (int i = 0; !stop && i < Player.characters.length; i++) {
                        if (Player.characters[i].getId() == id) {
                            currentCharacter = Player.characters[i];
                            Player.setPlayerCharacter(context, currentCharacter);
                            displayCurrentCharacterImage();
                            stop = true;
                        }
                    }
                }

                //Board
                else if (view.getTag().equals(IMAGE_BUTTON_TAG_BOARD)) {
                    int id = view.getId();
                    boolean stop = false;
                    for (int i = 0; !stop && i < Player.boards.length; i++) {
                        if (Player.boards[i].getId() == id) {
                            currentBoard = Player.boards[i];
                            Player.setPlayerBoard(context, currentBoard);
                            displayCurrentCharacterImage();
                            stop = true;
                        }
                    }
                }
            }
        };

        // Same id lookup as for unlocked buttons. If the price is at most coinAmount the dialog
        // opens, for example price 50 with 60 coins. A price of 70 with 60 coins shows a toast and
        // clears the waiting item instead.
        onLockedImageButtonClicked = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Character
                if (view.getTag().equals(IMAGE_BUTTON_TAG_CHARACTER)) {
                    int id = view.getId();
                    boolean stop = false;
                    for (int i = 0; !stop && i < Player.characters.length; i++) {
                        if (Player.characters[i].getId() == id) {
                            lookingCharacter = Player.characters[i];
                            // An equal price passes, so 60 coins can buy an item that costs 60,
                            // leaving 0.
                            if (lookingCharacter.getPrice() <= coinAmount) {
                                lookingIsCharacter = true;
                                confirmPurchase(lookingCharacter);
                            } else {
                                Toast.makeText(context, getResources().getString(R.string.character_notenoughcoins), Toast.LENGTH_SHORT).show();
                                lookingCharacter = null;
                            }
                            stop = true;
                        }
                    }
                }

                //Board
                else if (view.getTag().equals(IMAGE_BUTTON_TAG_BOARD)){
                    int id = view.getId();
                    boolean stop = false;
                    for (int i = 0; !stop && i < Player.boards.length; i++) {
                        if (Player.boards[i].getId() == id) {
                            lookingBoard = Player.boards[i];
                            if (lookingBoard.getPrice() <= coinAmount) {
                                lookingIsCharacter = false;
                                confirmPurchase(lookingBoard);
                            } else {
                                Toast.makeText(context, getResources().getString(R.string.character_notenoughcoins), Toast.LENGTH_SHORT).show();
                                lookingBoard = null;
                            }
                            stop = true;
                        }
                    }
                }
            }
        };

        // The buttons are built before coinAmount is read, which works because the listeners only
        // read it when clicked, after onCreate has returned.
        refreshCharacters();
        refreshBoards();

        coinAmount = SSSettings.playerCoinAmount(context);
        coinAmountTextView = (TextView) findViewById(R.id.textView_character_coin_amount);
        coinAmountTextView.setText(String.valueOf(coinAmount));
    }

    /**
     * Builds a dialog with the price and the full-size item image. The same listener handles both
     * buttons, and only the positive button buys.
     */
    private void confirmPurchase(final Purchasable purchasable) {
        if (purchasable != null) {
            DialogInterface.OnClickListener onConfirm = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    if (id == DialogInterface.BUTTON_POSITIVE) {    //Buy
                        try {
                            // The character branch of the locked listener sets lookingIsCharacter
                            // to true and the board branch sets it to false, so this picks the
                            // field that was filled.
                            if(lookingIsCharacter) {  //Character
                                makeCharacterPurchase(lookingCharacter);
                            } else {    //Board
                                makeBoardPurchase(lookingBoard);
                            }
                            // After a purchase the preview and both rows are rebuilt, so the
                            // bought item appears unlocked with the normal selection listener.
                            displayCurrentCharacterImage();
                            refreshCharacters();
                            refreshBoards();
                        } catch (NullPointerException exc) {
                        }
                    }
                    lookingCharacter = null;
                    lookingBoard = null;
                }
            };

            final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setTitle(getResources().getString(R.string.character_purchase_dialog_title));
            dialogBuilder.setMessage(String.format(getResources().getString(R.string.character_purchase_dialog_text), purchasable.getPrice()));

            LayoutInflater inflater = LayoutInflater.from(this);
            // Inflated with no parent. The custom view adds the item image and a coin amount under
            // the message.
            LinearLayout dialogLinearLayout = (LinearLayout) inflater.inflate(R.layout.character_purchase_dialog, null);
            ImageView dialogImageView = (ImageView) dialogLinearLayout.findViewById(R.id.imageView_character_purchase_dialog);
            TextView dialogCoinTextView = (TextView) dialogLinearLayout.findViewById(R.id.textView_character_purchase_dialog_coinamount);
            dialogCoinTextView.setText(String.format(getResources().getString(R.string.character_purchase_dialog_coinamount), purchasable.getPrice()));
            dialogImageView.setImageBitmap(ImageLoading.loadImage(getResources(), purchasable.getResourceID()));

            dialogBuilder.setView(dialogLinearLayout);
            dialogBuilder.setPositiveButton(getResources().getString(R.string.character_purchase_dialog_buy), onConfirm);
            dialogBuilder.setNegativeButton(getResources().getString(R.string.character_purchase_dialog_cancel), onConfirm);

            dialogBuilder.show();
        }
    }

    /**
     * Order of steps: unlock the item in storage, remove its price from the stored coins, copy
     * that change into coinAmount and its label, then make the item the saved choice.
     */
    private void makeCharacterPurchase(Character character) {
        currentCharacter = character;
        SSSettings.addUnlockedCharacter(context, currentCharacter.getId());
        SSSettings.removeCoins(context, currentCharacter.getPrice());
        coinAmount -= currentCharacter.getPrice();
        coinAmountTextView.setText(String.valueOf(coinAmount));
        Player.setPlayerCharacter(context, currentCharacter);
    }

    private void makeBoardPurchase(Board board) {
        currentBoard = board;
        SSSettings.addUnlockedBoard(context, currentBoard.getId());
        SSSettings.removeCoins(context, currentBoard.getPrice());
        coinAmount -= currentBoard.getPrice();
        coinAmountTextView.setText(String.valueOf(coinAmount));
        Player.setPlayerBoard(context, currentBoard);
    }

    /**
     * Clears and rebuilds the character row. Padding of 12 and margins of 4 density units become
     * pixels, rounded by adding 0.5 and cutting off the fraction: at density 1.5 this gives 18.5 →
     * 18 px and 6.5 → 6 px.
     */
    private void refreshCharacters() {
        characterScroll.removeAllViews();
        ImageButton currentButton;
        // One LayoutParams object is shared by every button in the row.
        LinearLayout.LayoutParams imageButtonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        float density = getResources().getDisplayMetrics().density;
        int padding = (int) ((12 * density) + 0.5f);
        imageButtonParams.leftMargin = imageButtonParams.rightMargin = (int) ((4 * density) + 0.5f);
        ArrayList<Integer> unlockedCharacters = SSSettings.getUnlockedCharacters(context);
        for (Character character : Player.characters) {
            currentButton = new ImageButton(this);
            if (unlockedCharacters.contains(character.getId())) {
                currentButton.setImageBitmap(ImageLoading.loadScaledImage(getResources(), character.getResourceID()));
                currentButton.setOnClickListener(onImageButtonClicked);
            } else {
                currentButton.setImageBitmap(makeLockedImage(ImageLoading.loadScaledImage(getResources(), character.getResourceID()), character.getPrice()));
                currentButton.setOnClickListener(onLockedImageButtonClicked);
            }
            currentButton.setBackgroundColor(Color.TRANSPARENT);
            currentButton.setTag(IMAGE_BUTTON_TAG_CHARACTER);
            // Both listeners look items up by this id, so ids must be distinct within each list.
            currentButton.setId(character.getId());
            currentButton.setLayoutParams(imageButtonParams);
            currentButton.setPadding(padding, padding, padding, padding);
            characterScroll.addView(currentButton);
        }
    }

    /**
     * Works the same way as refreshCharacters, but for Player.boards and the board tag.
     */
    private void refreshBoards() {
        boardScroll.removeAllViews();
        ImageButton currentButton;
        LinearLayout.LayoutParams imageButtonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        float density = getResources().getDisplayMetrics().density;
        int padding = (int) ((12 * density) + 0.5f);
        imageButtonParams.leftMargin = imageButtonParams.rightMargin = (int) ((4 * density) + 0.5f);
        ArrayList<Integer> unlockedBoards = SSSettings.getUnlockedBoards(context);
        for (Board board : Player.boards) {
            currentButton = new ImageButton(this);
            if (unlockedBoards.contains(board.getId())) {
                currentButton.setImageBitmap(ImageLoading.loadScaledImage(getResources(), board.getResourceID()));
                currentButton.setOnClickListener(onImageButtonClicked);
            } else {
                currentButton.setImageBitmap(makeLockedImage(ImageLoading.loadScaledImage(getResources(), board.getResourceID()), board.getPrice()));
                currentButton.setOnClickListener(onLockedImageButtonClicked);
            }
            currentButton.setBackgroundColor(Color.TRANSPARENT);
            currentButton.setTag(IMAGE_BUTTON_TAG_BOARD);
            currentButton.setId(board.getId());
            currentButton.setLayoutParams(imageButtonParams);
            currentButton.setPadding(padding, padding, padding, padding);
            boardScroll.addView(currentButton);
        }
    }

    /**
     * Returns a new bitmap taller than the image by 5/4 of a text band. It draws the image, a
     * see-through padlock near the top, a coin near the bottom and the price centred in the band
     * below. For a 160 px image the band is 30 px, so the bitmap is 160 + 37.5 → 197 px tall.
     */
    private Bitmap makeLockedImage(Bitmap image, int price) {
        // The right side is integer arithmetic before the float conversion, so 160*3/16 = 30, and
        // any fraction is dropped.
        float textUnlockedHeight = image.getHeight()*3/16;
        Bitmap lockedBitmap = Bitmap.createBitmap(image.getWidth(), (int) (image.getHeight() + 5*textUnlockedHeight/4), Bitmap.Config.ARGB_8888);
        Canvas displayCanvas = new Canvas(lockedBitmap);
        displayCanvas.setDensity(Bitmap.DENSITY_NONE);
        displayCanvas.drawBitmap(image, null, new RectF(0, 0, image.getWidth(), image.getHeight()), null);
        Paint paint = new Paint();
        paint.setColor(getResources().getColor(R.color.darkgray));
        // An alpha of 200 out of 255 on the paint makes the padlock drawn with it partly
        // see-through.
        paint.setAlpha(200);
        Bitmap padlockImage = ImageLoading.loadScaledImage(getResources(), R.drawable.padlock);
        // The padlock is centred across the width, its top is one third of its own height below
        // the top edge, and it keeps its own size.
        displayCanvas.drawBitmap(padlockImage, null, new RectF((displayCanvas.getWidth()-padlockImage.getWidth())/2, padlockImage.getHeight()/3, (displayCanvas.getWidth()-padlockImage.getWidth())/2+padlockImage.getWidth(), padlockImage.getHeight()*4/3), paint);
        paint.setAlpha(250);
        Bitmap coinImage = ImageLoading.loadScaledImage(getResources(), R.drawable.coin);
        displayCanvas.drawBitmap(coinImage, null, new RectF((displayCanvas.getWidth()-padlockImage.getWidth())/2, image.getHeight() - padlockImage.getWidth()*4/3, (displayCanvas.getWidth()-padlockImage.getWidth())/2+padlockImage.getWidth(), image.getHeight() - padlockImage.getWidth()/3), paint);
        paint.setAlpha(0xFF);
        paint.setTypeface(Typeface.SANS_SERIF);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(textUnlockedHeight);
        // The text baseline sits one band below the picture, inside the extra height: 160 + 30 =
        // 190, within 197.
        displayCanvas.drawText(String.valueOf(price), displayCanvas.getWidth()/2, image.getHeight()+textUnlockedHeight, paint);
        return lockedBitmap;
    }

    /**
     * Rotates the board by 20 degrees, which makes its bounding box larger. The canvas is as wide
     * as the wider of the two images and as tall as the character plus half the rotated board. The
     * board is drawn at the bottom, centred, and the character at the top over it. Example: a
     * 100x200 character and a 150x80 rotated board give a 150x240 canvas, with the board at y 160
     * to 240, overlapping the character's lower 40 px.
     */
    private void displayCurrentCharacterImage() {
        Matrix matrix = new Matrix();
        matrix.postRotate(20.0f);
        Bitmap boardBitmap = ImageLoading.loadScaledImage(getResources(), currentBoard.getResourceID());
        Bitmap boardBitmapRotated = Bitmap.createBitmap(boardBitmap, 0, 0, boardBitmap.getWidth(), boardBitmap.getHeight(), matrix, true);

        Bitmap characterBitmap = ImageLoading.loadScaledImage(getResources(), currentCharacter.getResourceID());

        Bitmap combinedBitmap = Bitmap.createBitmap((int) ((boardBitmapRotated.getWidth() > characterBitmap.getWidth() ? boardBitmapRotated.getWidth() : characterBitmap.getWidth()) + 0.5), (int) (characterBitmap.getHeight() + boardBitmapRotated.getHeight() / 2 + 0.5), characterBitmap.getConfig());
        Canvas displayCanvas = new Canvas(combinedBitmap);

        displayCanvas.drawBitmap(boardBitmapRotated, null, new RectF((displayCanvas.getWidth()-boardBitmapRotated.getWidth())/2, displayCanvas.getHeight()-boardBitmapRotated.getHeight(), (displayCanvas.getWidth()-boardBitmapRotated.getWidth())/2+boardBitmapRotated.getWidth(), displayCanvas.getHeight()), null);
        displayCanvas.drawBitmap(characterBitmap, null, new RectF((displayCanvas.getWidth()-characterBitmap.getWidth())/2, 0, (displayCanvas.getWidth()-characterBitmap.getWidth())/2+characterBitmap.getWidth(), characterBitmap.getHeight()), null);

        currentCharacterImageView.setImageBitmap(combinedBitmap);
        // Setting both the minimum and the maximum, the maximum one pixel larger, fixes the
        // ImageView to the bitmap's size.
        currentCharacterImageView.setMinimumWidth(combinedBitmap.getWidth());
        currentCharacterImageView.setMinimumHeight(combinedBitmap.getHeight());
        currentCharacterImageView.setMaxWidth(combinedBitmap.getWidth()+1);
        currentCharacterImageView.setMaxHeight(combinedBitmap.getHeight() + 1);
    }

    /**
     * Closes this screen.
     */
    public void onBackToGamePressed(View view) {
        this.finish();
    }
}
