package syrevex.github.io.ananas.editimage.fragment.mainmenu;

/**
 * Actions used to manage Menu Options
 */
public interface MenuSectionnActions {


    /**
     * Set the Menu Options Clickable
     *
     * @param enabled clickability
     */
    void setMenuOptionsClickable(boolean enabled);
}
