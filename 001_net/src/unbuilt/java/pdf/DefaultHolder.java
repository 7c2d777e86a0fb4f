package pdf;

import holders.StateHolder;

/**
 *  Make a default holder.
 */
public class DefaultHolder extends StateHolder {


    /**
     *  Create a default instance.
     */
    public DefaultHolder() {

    }

    /**
     *  Wrap a table state.
     */
    public DefaultHolder(TableState wrap) {
        // Hands the table state unchanged to the StateHolder constructor.
        super(wrap);
    }


}
