package com.zalmeno.speedysnowboarding;

import android.content.res.Resources;
import android.graphics.Bitmap;

import java.util.ArrayList;

/**
 * This class establish the basics for a row of the track.
 *
 * A row either holds a number of obstacles (trees or rocks) placed from left to right, or a
 * single bear that starts outside the screen and walks horizontally. Obstacles and a bear are
 * mutually exclusive. Rows that are not restricted to the left area may also hold a coin.
 *
 * On left area rows, the part of the screen between 1/4 and 3/4 of the width is kept free;
 * obstacles landing there are pushed to the area from 3/4 of the width and up.
 */
public class Row {

    private ArrayList<Obstacle> obstacles;
    private ArrayList<NonPlayer> nonPlayers;
    private float y;
    private boolean hasCoin,hasBear;

    public Row(int screenWidth,boolean areaLeft,int amountRandMax,float rescale,int startHeight,Resources res, boolean cAllowed,boolean bAllowed, float speedBears, boolean pickyBears) {
        //Random ammount of objects depending if it's left or right side
        obstacles = new ArrayList<>();
        nonPlayers = new ArrayList<>();
        y = startHeight;
        hasCoin = false;
        hasBear = false;

        //Coins can only spawn on rows that are not limited to the left area
        int amountRand;
        boolean coins = false;
        if (areaLeft) {
            // Left area rows get 0 to amountRandMax-1 obstacles, the others 0 to amountRandMax.
            amountRand = (int) (amountRandMax * Math.random());
        }else{
            amountRand = (int) ((amountRandMax + 1) * Math.random());
            // About a 20% chance of a coin, and only when coins are allowed.
            if (cAllowed && Math.random() > 0.8){
                hasCoin = true;
                coins = true;
            }
        }

        //Chance for bear or obstacles
        if (bAllowed && ((!pickyBears && Math.random() > 0.99) || (pickyBears && Math.random() > 0.25))) {
            // Bears show up in about 1% of allowed rows normally, or about 75% when pickyBears is
            // set. The offset is from 3/4 to 5/4 of the width, so an 800 wide screen gives 600 to
            // 999 pixels off screen.
            int size = (int) (Math.random() * (screenWidth/2)) + 3*screenWidth/4; //Start offset outside the screen
            if(Math.random() > 0.5) {
               // A bear starting left of the screen runs right and one starting right of it runs
               // left. Only the bear is added, so the row has no other obstacles.
               obstacles.add(new Bear(res, rescale, -1*size, startHeight,Bear.RUN_RIGHT,speedBears));
            }else{
               obstacles.add(new Bear(res, rescale, screenWidth+size, startHeight,Bear.RUN_LEFT,speedBears));
            }
            hasBear = true;
        }else{
            //Build some obstacles from the left.

            //Width tracker
            int upto = -20;

            //Prediction of max width that the objects may or may not have.
            int maxWdth = -20;
            // Bitmaps are loaded first so the total width is known before any obstacle is placed.
            // maxWdth starts at -20 and then holds the sum of all the widths.
            Bitmap bmpTemp[] = new Bitmap[amountRand];
            int objTyp[] = new int[amountRand];
            int colTyp[] = new int[amountRand];
            for(int i = 0; i < amountRand;i++) {
                if(Math.random() < 0.8) {
                    objTyp[i] = Obstacle.trees[(int) (Obstacle.trees.length * Math.random())];
                    colTyp[i] = Obstacle.COLLISION_TREE;
                }else{
                    objTyp[i] = Obstacle.rocks[(int) (Obstacle.rocks.length * Math.random())];
                    colTyp[i] = Obstacle.COLLISION_ROCK;
                }
                bmpTemp[i] = ImageLoading.loadImage(res, objTyp[i]);
                maxWdth += bmpTemp[i].getWidth();
            }

            //Loop for final product
            int valueRand;
            // The top of each random range shrinks by the width still reserved for the remaining
            // obstacles, which keeps later obstacles on screen.
            for(int i = 0; i < amountRand;i++){
                if(areaLeft)
                    valueRand = upto + (int)(Math.random()*((screenWidth/2)-upto-maxWdth));
                else
                    valueRand = upto + (int)(Math.random()*(screenWidth-upto-maxWdth));

                //Keep the part between 1/4 and 3/4 of the screen width free on left area rows.
                if(areaLeft && valueRand > (screenWidth/4) && valueRand < (3*screenWidth/4)) {
                    // On an 800 wide screen obstacles are moved to between 600 and 732.
                    valueRand = 3 * screenWidth / 4 + (int) (Math.random() * screenWidth / 6.0); // Moved to 3/4 of the width and up.
                }
                // The next obstacle starts after the right edge of this one, so obstacles never
                // overlap.
                upto = valueRand + bmpTemp[i].getWidth();
                // Drops the placed bitmap from the width still reserved.
                maxWdth -= bmpTemp[i].getWidth();
                obstacles.add(new Obstacle(bmpTemp[i], valueRand, (int) y,rescale,colTyp[i]));
            }
        } //Every ValueRand has it's range in their Bitmap in later object check collision/interaction

        //Random placement of coins in the valid part of the screen
        if(coins){
            // Gives a value from 10 up to screenWidth-40, for example 10 to 769 on an 800 wide
            // screen.
            int valueY = 10+(int)((screenWidth-20-29)*Math.random());
            // The coin sits 55 pixels below the row's start height.
            nonPlayers.add(new Coin(valueY,startHeight+55,rescale,res));
        }


    }

    //Methods from a Row to a check if the Row has a coin/bear
    public boolean hasCoin(){
        return hasCoin;
    }

    public boolean hasBear(){
        return hasBear;
    }

    //Methods from a Row to get the amount of objects and nonObjects it contains
    public int getObstacleAmount(){
        return obstacles.size();
    }

    public int getObjectAmount(){
        return nonPlayers.size();
    }

    //Methods from a Row to get the obstacles and nonObjects that the row contains
    public ArrayList<Obstacle> getObstacles(){
        // This returns the row's own list, so changes made by callers affect the row.
        return obstacles;
    }

    public ArrayList<NonPlayer> getObjects(){
        return nonPlayers;
    }

    //Gets Y value in which it's range is
    public int getYRange() {
        // Uses the first element's Y. Returns -9999 for a row that holds nothing.
        if (getObstacleAmount() > 0)
            return (int) obstacles.get(0).getY();
        else if (getObjectAmount() > 0)
            return (int)nonPlayers.get(0).getY();

        return -9999;
    }

    //Move sets offsets for Y and in case of bear a little more X
    public void move(float speed){
        // The row's y moves with its obstacles; a negative speed moves it up the screen.
        this.y += speed;

        //Move all the obstacles
        for(Obstacle obs: getObstacles()){
            obs.moveVertical(speed);

            //Move the bear from left to right in case have bear specified
            if (obs.getCollisionFlag() == Obstacle.COLLISION_BEAR)
                ((Bear)obs).moveHorizontal();
        }

        //Move all the nonObstacles
        for(NonPlayer obj: getObjects()){
            // Objects that are not visible are left where they are.
            if (obj.isVisible())
                obj.moveVertical(speed);
        }
    }

    public float getY(){return y;}
}
