package stub;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;

/**
 * Stand-in for the part of Android's account manager that Robolectric's lacks: renaming an
 * account keeps its password, user data and tokens under the new name.
 */
@Implements(AccountManager.class)
public class ShadowRenamingAccountManager extends ShadowAccountManager {

    @Implementation
    protected AccountManagerFuture<Account> renameAccount(Account account, String newName,
            AccountManagerCallback<Account> callback, Handler handler) {
        Account renamed = new Account(newName, account.type);
        List<Account> accounts = ReflectionHelpers.getField(this, "accounts");
        accounts.set(accounts.indexOf(account), renamed);
        for (String field : new String[]{"authTokens", "userData", "passwords"}) {
            Map<Account, Object> values = ReflectionHelpers.getField(this, field);
            if (values.containsKey(account)) values.put(renamed, values.remove(account));
        }
        return null;
    }
}
