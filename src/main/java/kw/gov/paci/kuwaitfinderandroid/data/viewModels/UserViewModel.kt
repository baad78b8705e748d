/*
 * Exposes the MutableLiveData owned by AccountManager, so AccountManager and every instance share
 * the same user value. updateUser posts asynchronously, so the new user reaches observers later.
 */
package kw.gov.paci.kuwaitfinderandroid.data.viewModels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.google.firebase.auth.FirebaseUser

import kw.gov.paci.kuwaitfinderandroid.helpers.AccountManager

class UserViewModel : ViewModel() {
    companion object {
        private val userObserver: MutableLiveData<FirebaseUser?> = AccountManager.userObserver
    }

    val userObserver: LiveData<FirebaseUser?> get() = UserViewModel.userObserver

    fun updateUser(user: FirebaseUser?) {
        UserViewModel.userObserver.postValue(user)
    }
}
