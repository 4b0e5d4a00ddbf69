// Stand-in written for this project (not the library's code): the animation work is handed on to
// NiftyDialogEffects' effect of the same kind.
package com.lib.xk.customdialog.effects;

import android.view.View;

public class BaseEffects {
    private final com.gitonway.lee.niftymodaldialogeffects.lib.effects.BaseEffects effect;

    public BaseEffects(com.gitonway.lee.niftymodaldialogeffects.lib.effects.BaseEffects effect) {
        this.effect = effect;
    }

    public void setDuration(long duration) {
        effect.setDuration(duration);
    }

    public void start(View view) {
        effect.start(view);
    }
}
