// Stand-in for the support library's ActionBar, under the shrunk library's one-letter names; each
// call hands on to the framework's action bar.
package android.support.v7.app;

public class ActionBar {
    private final android.app.ActionBar actionBar;

    ActionBar(android.app.ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    /** Shows the action bar. */
    public void a() {
        actionBar.show();
    }

    /** Shows the title. */
    public void b() {
        actionBar.setDisplayShowTitleEnabled(true);
    }

    /** Shows the Up arrow on the home button. */
    public void a(boolean showHomeAsUp) {
        actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    /** Makes the home button clickable. */
    public void b(boolean enabled) {
        actionBar.setHomeButtonEnabled(enabled);
    }

    /** Uses the logo in place of the icon. */
    public void c(boolean useLogo) {
        actionBar.setDisplayUseLogoEnabled(useLogo);
    }

    /** Sets the title from a string resource. */
    public void a(int resId) {
        actionBar.setTitle(resId);
    }

    /** Sets the title. */
    public void a(CharSequence title) {
        actionBar.setTitle(title);
    }
}
