package me.welvilix.newgirl.ui.drawmodel;

import me.welvilix.mygirl.R;

/**
 * The part types of the character. typeName is the group key in res1.json/res2.json and the type
 * stored in the database; moveFlag lets a swipe shift the part up or down; paopao types are
 * placed through PopLayout as bubbles.
 */
public enum DrawItemType {
    HAND("hand", false, false, R.drawable.tab_hand),
    FACE("face", false, false, R.drawable.tab_face),
    EYE("eye", true, false, R.drawable.tab_eye),
    BROW("brow", true, false, R.drawable.tab_brow),
    NOSE("nose", true, false, R.drawable.tab_nose),
    MOUTH("mouth", true, false, R.drawable.tab_mouth),
    GLASSES("glasses", true, false, R.drawable.tab_glasses),
    HAIR("hair", false, false, R.drawable.tab_hair),
    EMOJI("emoji", false, false, R.drawable.tab_emoji),
    HAT("hat", false, true, R.drawable.tab_hat),
    JEW("jew", false, true, R.drawable.tab_jew),
    MUFFLER("muffler", false, true, R.drawable.tab_muffler),
    BAG("bag", false, true, R.drawable.tab_bag),
    TEXT("text", false, true, R.drawable.tab_text),
    WRITE("write", false, true, R.drawable.tab_text);

    private static final DrawItemType[] PAOPAO = {HAT, JEW, BAG, MUFFLER, TEXT, WRITE};

    private final String typeName;
    private final boolean moveFlag;
    private final boolean paopao;
    final int tabRes;

    DrawItemType(String typeName, boolean moveFlag, boolean paopao, int tabRes) {
        this.typeName = typeName;
        this.moveFlag = moveFlag;
        this.paopao = paopao;
        this.tabRes = tabRes;
    }

    public String getTypeName() {
        return typeName;
    }

    public boolean isMoveFlag() {
        return moveFlag;
    }

    /**
     * Null for an unknown or null name.
     */
    public static DrawItemType getDrawItemType(String name) {
        for (DrawItemType type : values()) {
            if (type.typeName.equals(name)) {
                return type;
            }
        }
        return null;
    }

    public static DrawItemType[] getPaopao() {
        return PAOPAO.clone();
    }

    public static boolean isPaopao(DrawItemType type) {
        return type != null && type.paopao;
    }

    /**
     * The parts a chosen emoji replaces; their tabs are hidden while it is shown.
     */
    public static boolean isStandardFace(DrawItemType type) {
        return type == FACE || type == EYE || type == BROW || type == NOSE || type == MOUTH;
    }
}
