package com.belbeza.notifications.container;

/**
 * A notification's optional extras, as the game's JSON gives them.
 */
public class ExtraParams {
    public String alertAction;
    public String badgeCount;
    public String color;
    public String largeIcon;
    public String largeImage;
}
