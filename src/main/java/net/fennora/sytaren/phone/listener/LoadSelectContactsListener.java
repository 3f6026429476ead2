/*
 * Callback for loading the contacts offered for selection: the list, or a failure.
 */
package net.fennora.sytaren.phone.listener;

import java.util.List;

import net.fennora.sytaren.phone.model.CustomContact;

public interface LoadSelectContactsListener {
    void loadSelectContactsSuccess(List<CustomContact> contacts);

    void loadSelectContactsFail();
}
