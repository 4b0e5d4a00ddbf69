// Stand-in written for this project (not the library's code): the effects the app names, each
// backed by NiftyDialogEffects' effect of the same name.
package com.lib.xk.customdialog;

import com.lib.xk.customdialog.effects.BaseEffects;

public enum Effectstype {
    Fadein(com.gitonway.lee.niftymodaldialogeffects.lib.Effectstype.Fadein),
    Slideright(com.gitonway.lee.niftymodaldialogeffects.lib.Effectstype.Slideright);

    private final com.gitonway.lee.niftymodaldialogeffects.lib.Effectstype nifty;

    Effectstype(com.gitonway.lee.niftymodaldialogeffects.lib.Effectstype nifty) {
        this.nifty = nifty;
    }

    /** A new effect each call, as the dialogs set its duration before starting it. */
    public BaseEffects getAnimator() {
        return new BaseEffects(nifty.getAnimator());
    }
}
