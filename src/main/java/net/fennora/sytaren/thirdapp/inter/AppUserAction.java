package net.fennora.sytaren.thirdapp.inter;

/**
 * What the user does with the app cards on the phone home; the home view is told where to go.
 */
public interface AppUserAction {

    interface NavigateLisener {
        void onNavigate(int page);
    }
}
