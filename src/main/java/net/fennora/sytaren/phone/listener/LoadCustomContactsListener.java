/*
 * Callback for a contacts load: the loaded list on success, or a failure.
 */
package net.fennora.sytaren.phone.listener;

import java.util.List;

import net.fennora.sytaren.phone.model.CustomContact;

public interface LoadCustomContactsListener {
    void loadContactsSuccess(List<CustomContact> contacts);

    void loadContactsFail();
}
