/*
 * Keeps the phone engine's list of registration accounts in step with the global settings and with
 * one persisted setting string. Account strings are parsed by loadFromString, and each entry goes
 * through addOrMerge, which either merges it into a matching list entry or appends it; most
 * changes end in save, which serializes the list into the engine's extraAccounts field and the
 * "extraregisteraccounts" setting. At most one entry is meant to be main: promoting one demotes
 * the rest through clearOldMain and copies its fields into the engine's global options through
 * setGlobalAccount. The mainState cache lets hasSecondary answer without scanning, so every path
 * that adds, removes or re-flags an entry must keep it current.
 */
package quarivia;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class Accounts {
    /**
     * Engine this instance works against; the constructor falls back to PhoneEngine.create() when
     * it is given null, and all logging, settings and endpoint access go through it.
     */
    public PhoneEngine app = null;
    /**
     * Cache for hasSecondary: 0 answers false and 1 answers true without a scan, while -1 forces a
     * rescan. addOrMerge, clearOldMain, removeAccount and clear update it.
     */
    private int mainState = 0;
    /**
     * Null until the first addOrMerge builds it as a synchronized ArrayList, and set back to null
     * by clear(), so every reader checks for null first.
     */
    public List<Account> accounts = null;
    /**
     * True while loadFromString is feeding entries to addOrMerge. save() returns early while it is
     * set, so a whole string costs one save at the end instead of one per entry.
     */
    private boolean loading = false;

    /**
     * Loads the engine's extraAccounts string, reading it from the stored setting when the field
     * is empty. If parsing added nothing and the engine already holds a non-empty Accounts, the
     * constructor returns without registering itself, so the engine keeps its old list; otherwise
     * this instance becomes app.accounts. Failures are logged and leave the object half built
     * rather than throwing.
     */
    public Accounts(PhoneEngine app) {
        try {
            this.app = app;
            if (this.app == null) {
                this.app = PhoneEngine.create();
            }
            boolean done = false;
            if (this.app.extraAccounts.length() <= 0) {
                this.app.extraAccounts = this.app.getSetting("extraregisteraccounts");
            }
            // The literal "null" is kept away from loadFromString here, because there it would
            // call clear() and save an empty list during construction.
            if (this.app.extraAccounts.length() > 0 && !this.app.extraAccounts.equalsIgnoreCase("null")) {
                done = loadFromString(this.app.extraAccounts);
            }
            // done is false both for an empty string and for a string whose entries were all
            // rejected.
            if (!done && this.app.accounts != null && this.app.accounts.accounts != null && this.app.accounts.accounts.size() > 0) {
                return;
            }
            this.app.accounts = this;
        } catch (Throwable t) {
            if (this.app != null) {
                this.app.logError(2, "(accounts) Ctor", t);
            }
        }
    }

    /**
     * Applies an account string to the current engine. Empty input falls back to the stored
     * setting, strings shorter than three characters are rejected, and "null" in any case clears
     * every account. Anything else is parsed into the engine's existing Accounts, or a new one,
     * and installed as engine.accounts unless the result is a single entry that only repeats the
     * global account. Returns true when the list was cleared or installed.
     */
    public static boolean applyAccountString(String accStr) {
        PhoneEngine engine = PhoneEngine.current();
        if (engine == null) {
            return false;
        }
        // Null or empty input means reapplying what the settings already hold.
        if (accStr == null || accStr.length() <= 0) {
            accStr = engine.getSetting("extraregisteraccounts");
        }
        if (accStr == null || accStr.length() < 3) {
            return false;
        }
        // A stored "null" is the reset marker: extraAccounts and accountStatus are zeroed here,
        // and clear() also saves the empty serialization when a list exists.
        if (accStr.equalsIgnoreCase("null")) {
            engine.extraAccounts = "";
            engine.accountStatus = 0;
            if (engine.accounts != null) {
                engine.accounts.clear();
                return true;
            }
            return true;
        }
        // When no list exists the constructor runs first, and it may already assign itself to
        // engine.accounts before the string below is merged.
        Accounts accs = engine.accounts;
        if (accs == null) {
            accs = new Accounts(engine);
        }
        // loadFromString reports false when no entry was added or merged, so a string of only
        // invalid or disabled entries changes nothing here.
        if (!accs.loadFromString(accStr)) {
            return false;
        }
        boolean globalAccount = true;
        // Run state 2 switches from exact comparison through sameAs to the field-by-field
        // comparison below.
        if (PhoneEngine.getRunState() == 2) {
            globalAccount = false;
        }
        boolean exactMatch = globalAccount;
        boolean matches = false;
        Account main;
        // a single loaded account that only repeats the global account is ignored
        if (accs.accounts != null && accs.accounts.size() == 1 && (main = getGlobalAccount()) != null) {
            Account toAdd = accs.accounts.get(0);
            if (exactMatch) {
                // In exact mode Account.sameAs with its second argument false alone decides
                // whether the single entry duplicates the global account.
                matches = toAdd.sameAs(main, false);
            } else if (toAdd == main) {
                matches = true;
            } else if (toAdd.isFcm == main.isFcm && toAdd.enabled == main.enabled && toAdd.displayName.equalsIgnoreCase(main.displayName) && toAdd.outboundRoute.equals(main.outboundRoute) && toAdd.realm.equals(main.realm)) {
                // A transport difference counts only when at least one side is positive, so -1
                // against 0 is tolerated while 1 against 2 is a mismatch.
                if (toAdd.transport != main.transport && (toAdd.transport > 0 || main.transport > 0)) {
                    matches = false;
                } else if (toAdd.registrationExpiry != main.registrationExpiry && (toAdd.registrationExpiry > 0 || main.registrationExpiry > 0)) {
                    matches = false;
                } else {
                    // mScore is 2 when the user name or alias of one side equals the other side's
                    // name or alias, 1 when neither side has any user, and 0 when both aliases are
                    // set but differ (checked first) or nothing lines up.
                    int mScore = 0;
                    if (main.userAlias.length() > 0 && toAdd.userAlias.length() > 0 && !main.userAlias.equals(toAdd.userAlias)) {
                        mScore = 0;
                    } else if (main.userName.length() > 0 && (toAdd.userName.equalsIgnoreCase(main.userName) || toAdd.userAlias.equalsIgnoreCase(main.userName))) {
                        mScore = 2;
                    } else if (main.userAlias.length() > 0 && (toAdd.userName.equalsIgnoreCase(main.userAlias) || toAdd.userAlias.equals(main.userAlias))) {
                        mScore = 2;
                    } else if (main.userName.length() <= 0 && main.userAlias.length() <= 0 && toAdd.userName.length() <= 0 && toAdd.userAlias.length() <= 0) {
                        mScore = 1;
                    }
                    if (mScore > 0) {
                        // With no server or proxy on either side only a real name match counts, so
                        // two entries with neither users nor hosts are not treated as duplicates.
                        if (main.server.length() <= 0 && main.proxy.length() <= 0 && toAdd.server.length() <= 0 && toAdd.proxy.length() <= 0) {
                            matches = mScore >= 2;
                        } else if (toAdd.phone.normalizeHost(toAdd.getServer(), 0).equalsIgnoreCase(toAdd.phone.normalizeHost(main.getServer(), 0))) {
                            // parsePort gets 5060 as the fallback for each server and the server's
                            // own result as the fallback for each proxy, so an account without a
                            // proxy is compared by its server port.
                            int toAddPort = toAdd.phone.parsePort(toAdd.server, 5060, 0);
                            int pAddPort = toAdd.phone.parsePort(toAdd.proxy, toAddPort, 0);
                            int mPort = toAdd.phone.parsePort(main.server, 5060, 0);
                            int pMPort = toAdd.phone.parsePort(main.proxy, mPort, 0);
                            if (pAddPort == pMPort) {
                                matches = true;
                            } else if (toAdd.isDefaultPort(pAddPort) && toAdd.isDefaultPort(pMPort)) {
                                matches = true;
                            } else {
                                matches = false;
                            }
                        } else {
                            matches = false;
                        }
                    } else {
                        matches = false;
                    }
                }
            } else {
                matches = false;
            }
        }
        // A duplicate of the global account reports false and accs is not assigned to the engine.
        if (matches) {
            if (engine.logLevel >= 5) {
                engine.log(5, "EVENT, (accounts) ignore main account only with exactmatch: " + PhoneEngine.toText(exactMatch), false);
            }
            return false;
        }
        engine.accounts = accs;
        return true;
    }

    /**
     * Central insertion routine. setAsMain above 0 forces the account to main, 0 keeps it
     * secondary, and a negative value takes the account's own isMain. exactSet copies every field
     * on merge; otherwise only non-empty fields overwrite and a bare user-and-server entry may
     * match by domain alone. Returns the list entry that now stands for acc, which can be the
     * global entry, a merged existing entry or acc itself, or null when acc is invalid, adding
     * fails or an exception is caught.
     */
    final Account addOrMerge(Account acc, int setAsMain, boolean exactSet) {
        if (acc == null) {
            return null;
        }
        try {
            // Entries missing required fields never enter the list.
            if (!acc.hasRequiredFields()) {
                if (this.app.logLevel >= 5) {
                    this.app.log(5, "EVENT, (accounts) add not valid " + acc.describe());
                }
                return null;
            }
            boolean uriOnly = false;
            if (!exactSet) {
                // uriOnly marks an entry with no route, alias, proxy, display name, realm or
                // expiry; such entries are identified by user and server, so the comparisons below
                // also accept a sameDomain match.
                uriOnly = acc.outboundRoute.length() <= 0 && acc.userAlias.length() <= 0 && acc.proxy.length() <= 0 && acc.displayName.length() <= 0
                        && acc.realm.length() <= 0 && acc.registrationExpiry <= 0L;
            }
            if (this.app.logLevel >= 12) {
                this.app.log(12, "EVENT, (accounts) add or merge try for: " + acc.describe() + " setasmain: " + PhoneEngine.toText(setAsMain)
                        + " isurionly: " + PhoneEngine.toText(uriOnly) + " exactset: " + PhoneEngine.toText(exactSet));
            }
            // The order matters: a disabled account loses its main flag first, so a negative
            // setAsMain then resolves to 0; an explicit positive setAsMain re-enables it. For
            // example enabled false, isMain 1, setAsMain -1 ends as a disabled secondary, while
            // setAsMain 1 ends enabled and main.
            if (!acc.enabled) {
                acc.isMain = 0;
            }
            if (setAsMain < 0) {
                setAsMain = acc.isMain;
            }
            if (setAsMain > 0) {
                acc.enabled = true;
            }
            boolean firstInit = false;
            // The first call creates the list and seeds it with the account built from the global
            // settings, marked originGlobal.
            if (this.accounts == null) {
                if (this.app.logLevel >= 5) {
                    this.app.log(5, "EVENT, (accounts) add init accounts list");
                }
                firstInit = true;
                this.mainState = 0;
                this.accounts = Collections.synchronizedList(new ArrayList<>());
                // the account from the global settings becomes the first list entry
                Account global = getGlobalAccount();
                if (global != null) {
                    global.originGlobal = true;
                    if (this.app.logLevel >= 5) {
                        this.app.log(5, "EVENT, (accounts) add new (global): " + global.describe());
                    }
                    if (this.accounts.add(global)) {
                        // When acc will be main, or keeps its own flag, and equals the global
                        // entry, that entry is returned instead of adding a duplicate; a transport
                        // set on acc turns a negative global transport into 0.
                        if (setAsMain != 0) {
                            if (uriOnly && global.sameDomain(acc) || global.sameAs(acc, uriOnly)) {
                                if (this.app.logLevel >= 7) {
                                    this.app.log(7, "EVENT, (accounts) add is same as global main: " + global.describe());
                                }
                                if (acc.transport >= 0 && global.transport < 0) {
                                    global.transport = 0;
                                }
                                save();
                                return global;
                            }
                            // A different account becoming main takes the main flag away from the
                            // seeded global entry.
                            if (setAsMain > 0) {
                                global.isMain = 0;
                            }
                        } else {
                            // acc is being added as a secondary, so the global entry stays main
                            // and is announced for the default endpoint index -1.
                            onMainAccountChanged(global, -1);
                        }
                    } else if (this.app.logLevel >= 5) {
                        this.app.log(5, "WARNING, (accounts) add global failed: " + global.describe());
                    }
                } else {
                    if (this.app.logLevel >= 12) {
                        this.app.log(12, "EVENT, (accounts) no previous global account");
                    }
                    // With no global account an entry with no preference of its own becomes main,
                    // so the first list always gets a main account.
                    if (setAsMain < 0) {
                        setAsMain = 1;
                    }
                }
            }
            // Logging only; findMainAccount and the comparisons here change no state.
            if (setAsMain > 0 && this.app.logLevel >= 5) {
                Account oldMain = findMainAccount();
                if (oldMain != null) {
                    if (uriOnly && oldMain.sameDomain(acc) || oldMain.sameAs(acc, uriOnly)) {
                        this.app.log(5, "EVENT, (accounts) add switch main account same: " + acc.describe());
                    } else if (acc.sameAs(oldMain)) {
                        this.app.log(5, "EVENT, (accounts) add switch main account similar: " + acc.describe() + " (from: " + oldMain.describe() + ")");
                    } else {
                        this.app.log(5, "EVENT, (accounts) add switch main account: " + acc.describe() + " (from: " + oldMain.getAddress() + ")");
                    }
                } else if (firstInit) {
                    this.app.log(5, "EVENT, (accounts) add set first main account: " + acc.describe());
                } else {
                    this.app.log(5, "EVENT, (accounts) add switch main account: " + acc.describe());
                }
            }
            // Partial matching lets find fall back to sameDomain, so a changed password or display
            // name merges into the same entry rather than creating a second one.
            Account existing = find(acc, true);
            if (existing != null) {
                if (setAsMain < 0) {
                    setAsMain = existing.isMain;
                }
                int oldIsMain = existing.isMain;
                // Promotion of an existing secondary: clearOldMain demotes every current main and
                // recomputes mainState from the remaining enabled secondaries.
                if (setAsMain > 0 && oldIsMain <= 0) {
                    if (this.app.logLevel >= 5) {
                        this.app.log(5, "EVENT, (accounts) add change to main account a: " + acc.describe());
                    }
                    this.mainState = -1;
                    clearOldMain();
                }
                // The existing entry already equals acc, so no fields are copied and only the main
                // or secondary role and the enabled flag are adjusted.
                if (uriOnly && existing.sameDomain(acc) || existing.sameAs(acc, uriOnly)) {
                    if (this.app.logLevel >= 5) {
                        this.app.log(5, "EVENT, (accounts) add already exists (same): " + acc.describe());
                    }
                    if (acc.transport >= 0 && existing.transport < 0) {
                        existing.transport = 0;
                    }
                    if (setAsMain > 0) {
                        // Only a real promotion updates the global settings, without starting
                        // registration, clears the secondary flag on the registered endpoint and
                        // saves.
                        if (oldIsMain <= 0) {
                            this.mainState = -1;
                            existing.isMain = setAsMain;
                            if (this.app.logLevel >= 5) {
                                this.app.log(5, "EVENT, (accounts) add change existing to main: " + existing.describe());
                            }
                            setGlobalAccount(existing, false);
                            Endpoint ep = existing.findRegisteredEp(-1);
                            if (ep != null) {
                                ep.secondary = false;
                            }
                            save();
                        }
                    } else {
                        // A secondary that is enabled marks mainState 1 so hasSecondary answers
                        // true without rescanning.
                        if (acc.enabled) {
                            existing.enabled = true;
                        }
                        if (acc.enabled) {
                            this.mainState = 1;
                        }
                        // Demotion of a former main entry flags its registered endpoint as
                        // secondary and saves.
                        if (oldIsMain > 0) {
                            existing.isMain = setAsMain;
                            if (this.app.logLevel >= 5) {
                                this.app.log(5, "EVENT, (accounts) add change existing to secondary: " + existing.describe());
                            }
                            Endpoint ep = existing.findRegisteredEp(-1);
                            if (ep != null) {
                                ep.secondary = true;
                            }
                            save();
                        }
                    }
                    // Applied after both branches so the returned entry always carries the
                    // resolved role.
                    existing.isMain = setAsMain;
                    return existing;
                }
                // A differing account is about to take over as main, so the endpoint currently
                // registering is flagged secondary when acc does not match it (matchScore 0 or
                // below).
                if (setAsMain > 0 && oldIsMain <= 0) {
                    if (this.app.logLevel >= 5) {
                        this.app.log(5, "EVENT, (accounts) add change to main account b: " + acc.describe());
                    }
                    this.mainState = -1;
                    Endpoint regEp;
                    if (this.app.mainThread != null && (regEp = this.app.mainThread.GetEpRegister()) != null && acc.matchScore(regEp) <= 0) {
                        regEp.secondary = true;
                    }
                }
                // Measured before any field is copied, because afterwards existing would already
                // equal acc; it decides below whether the endpoint re-registers.
                boolean changed = existing.differsFrom(acc);
                if (setAsMain >= 0) {
                    acc.isMain = setAsMain;
                }
                if (this.app.logLevel >= 5) {
                    this.app.log(5, "EVENT, (accounts) add merge (changed:" + PhoneEngine.toText(changed) + ") : " + acc.describe()
                            + " (to account: " + existing.describe() + ")");
                }
                boolean merged = false;
                // Exact mode copies every field, empty strings and negative numbers included, so
                // acc fully replaces the stored values.
                if (exactSet) {
                    if (acc != null) {
                        existing.userName = acc.userName;
                        existing.userAlias = acc.userAlias;
                        existing.displayName = acc.displayName;
                        existing.outboundRoute = acc.outboundRoute;
                        existing.server = acc.server;
                        existing.proxy = acc.proxy;
                        existing.realm = acc.realm;
                        existing.transport = acc.transport;
                        existing.registrationExpiry = acc.registrationExpiry;
                        existing.isMain = acc.isMain;
                        existing.isFcm = acc.isFcm;
                        existing.enabled = acc.enabled;
                        existing.originGlobal = acc.originGlobal;
                        merged = true;
                    }
                } else {
                    // only non-empty values overwrite the existing account
                    if (acc != null) {
                        // Merge rule: strings overwrite only when non-empty, transport when 0 or
                        // more, expiry when above 0, isMain when 0 or more, and enabled only from
                        // false to true; isFcm and originGlobal are always taken from acc. For
                        // example acc.server "" with transport -1 leaves the stored server and
                        // transport as they were.
                        if (acc.userName.length() > 0) {
                            existing.userName = acc.userName;
                        }
                        if (acc.userAlias.length() > 0) {
                            existing.userAlias = acc.userAlias;
                        }
                        if (acc.displayName.length() > 0) {
                            existing.displayName = acc.displayName;
                        }
                        if (acc.outboundRoute.length() > 0) {
                            existing.outboundRoute = acc.outboundRoute;
                        }
                        if (acc.server.length() > 0) {
                            existing.server = acc.server;
                        }
                        if (acc.proxy.length() > 0) {
                            existing.proxy = acc.proxy;
                        }
                        if (acc.realm.length() > 0) {
                            existing.realm = acc.realm;
                        }
                        if (acc.transport >= 0) {
                            existing.transport = acc.transport;
                        }
                        if (acc.registrationExpiry > 0L) {
                            existing.registrationExpiry = acc.registrationExpiry;
                        }
                        if (acc.isMain >= 0) {
                            existing.isMain = acc.isMain;
                        }
                        if (acc.enabled) {
                            existing.enabled = acc.enabled;
                        }
                        existing.isFcm = acc.isFcm;
                        existing.originGlobal = acc.originGlobal;
                        merged = true;
                    }
                }
                if (merged) {
                    // A main entry is pushed into the global settings, and registration may start
                    // only when it was not main before the merge.
                    if (existing.isMain > 0) {
                        setGlobalAccount(existing, oldIsMain <= 0);
                    } else if (acc.enabled) {
                        this.mainState = 1;
                    }
                    // When the merged account already has a registered endpoint, acc's values are
                    // applied to it; it re-registers when a field changed, or when attemptCount is
                    // 2 or more, the states labelled Failed and Unregistered by getRegStateString.
                    Endpoint ep = existing.findRegisteredEp(-1);
                    if (ep != null) {
                        if (this.app.logLevel >= 5) {
                            ep.log(5, "EVENT, (accounts) add apply account changes: " + acc.describe());
                        }
                        acc.toEndpoint(ep, -1);
                        if (changed) {
                            ep.reRegister("account change");
                        } else if (ep.attemptCount >= 2) {
                            ep.reRegister("account readd");
                        }
                        // With FCM in use, a change of the main account also asks the main thread
                        // to register for FCM again.
                        if (this.app.useFcm && this.app.mainThread != null && acc.isMain > 0) {
                            this.app.mainThread.RegisterFCM(3500L, "change main account");
                        }
                    }
                    save();
                    return existing;
                }
                if (this.app.logLevel >= 2) {
                    this.app.log(2, "WARNING, (accounts) add merge failed: " + acc.describe() + " (to account: " + existing.describe() + ")");
                }
            }
            // New-entry path: resolve the role, turning any remaining negative isMain into 0 so
            // the stored flag is never negative.
            if (setAsMain >= 0) {
                acc.isMain = setAsMain;
            }
            if (acc.isMain < 0) {
                acc.isMain = 0;
            }
            // A new main demotes every existing main before it is added and flags the currently
            // registering endpoint as secondary when acc does not match it.
            if (acc.isMain > 0) {
                clearOldMain();
                Endpoint regEp;
                if (this.app.mainThread != null && (regEp = this.app.mainThread.GetEpRegister()) != null && acc.matchScore(regEp) <= 0) {
                    regEp.secondary = true;
                }
            }
            if (this.accounts.add(acc)) {
                if (this.app.logLevel >= 5) {
                    this.app.log(5, "EVENT, (accounts) add new: " + acc.describe());
                }
                // A new main becomes the global account with registration allowed, while a new
                // enabled secondary sets mainState to 1 and the engine's accountStatus to 2.
                if (acc.isMain > 0) {
                    setGlobalAccount(acc, true);
                } else if (acc.enabled) {
                    this.mainState = 1;
                    this.app.accountStatus = 2;
                }
                if (this.app.useFcm && this.app.mainThread != null && acc.isMain > 0) {
                    this.app.mainThread.RegisterFCM(3500L, "add main account");
                }
                save();
                return acc;
            }
            if (this.app.logLevel >= 5) {
                this.app.log(5, "WARNING, (accounts) add failed: " + acc.describe());
            }
            if (acc.isMain > 0) {
                setGlobalAccount(acc, true);
            }
        } catch (Throwable t) {
            this.app.logError(2, "(accounts) add AddOrMerge", t);
        }
        return null;
    }

    /**
     * Removes one entry in two passes: an exact sameAs match first, then a sameDomain match,
     * taking the first hit of each pass. copyFrom from the removed entry is applied to acc before
     * its isMain is read. Removing a main clears the global settings when acc matches them and
     * promotes the replacement that getMain(2) picks; removing a secondary sets mainState to -1 so
     * the next hasSecondary recounts. Returns true when an entry was removed.
     */
    private boolean removeAccount(Account acc) {
        try {
            if (this.accounts == null) {
                return false;
            }
            // Removal goes through Iterator.remove, because removing from the list inside a
            // for-each loop would throw ConcurrentModificationException.
            Iterator<Account> iterator = this.accounts.iterator();
            while (iterator.hasNext()) {
                Account fromList = iterator.next();
                if (acc.sameAs(fromList)) {
                    iterator.remove();
                    if (this.app.logLevel >= 5) {
                        this.app.log(5, "EVENT, (accounts) delete (exact match): " + fromList.describe());
                    }
                    acc.copyFrom(fromList);
                    if (acc.isMain > 0) {
                        if (acc.matchesGlobal()) {
                            clearGlobalAccount();
                        }
                        // getMain(2) may return a disabled or even a fresh global account, and
                        // setMainAccount merges it back into the list as main.
                        Account newMain = getMain(2);
                        if (newMain != null && !newMain.sameAs(acc)) {
                            setMainAccount(newMain);
                        }
                    } else {
                        this.mainState = -1;
                    }
                    save();
                    return true;
                }
            }
            Iterator<Account> iterator2 = this.accounts.iterator();
            while (iterator2.hasNext()) {
                Account fromList2 = iterator2.next();
                if (acc.sameDomain(fromList2)) {
                    iterator2.remove();
                    if (this.app.logLevel >= 5) {
                        this.app.log(5, "EVENT, (accounts) delete (partial match): " + fromList2.describe());
                    }
                    acc.copyFrom(fromList2);
                    if (acc.isMain > 0) {
                        if (acc.matchesGlobal()) {
                            clearGlobalAccount();
                        }
                        Account newMain = getMain(2);
                        if (newMain != null && !newMain.sameAs(acc)) {
                            setMainAccount(newMain);
                        }
                    } else {
                        this.mainState = -1;
                    }
                    save();
                    return true;
                }
            }
            if (this.app.logLevel >= 5) {
                this.app.log(5, "EVENT, (accounts) delete not found: " + acc.describe());
            }
            return false;
        } catch (Throwable t) {
            this.app.logError(2, "(accounts) Del", t);
        }
        return false;
    }

    /**
     * Parses one account string into a temporary Account and removes the entry that matches it;
     * returns false when there is no list, the string is empty or parsing fails.
     */
    public final boolean removeByString(String aString) {
        if (aString == null || aString.length() <= 0 || this.accounts == null) {
            return false;
        }
        Account acc = new Account(this.app);
        if (!acc.loadFromString(aString)) {
            return false;
        }
        return removeAccount(acc);
    }

    /**
     * Drops the whole list instead of emptying it, resets mainState and the engine's account
     * fields, and saves, which stores an empty string because getAccountsString returns "" for a
     * null list. Returns whether a list existed before.
     */
    public final boolean clear() {
        boolean had = this.accounts != null;
        this.accounts = null;
        this.mainState = 0;
        this.app.extraAccounts = "";
        this.app.accountStatus = 0;
        save();
        return had;
    }

    public final boolean containsAccount(Account acc) {
        // Exact matches only: partial matching is off, so an entry on the same domain with
        // different details does not count.
        return acc != null && find(acc, false) != null;
    }

    public final boolean hasUsername(String username) {
        try {
            if (username == null || username.length() <= 0) {
                return false;
            }
            if (this.accounts == null) {
                return false;
            }
            for (Account acc : this.accounts) {
                // User name and display name are compared ignoring case, the alias
                // case-sensitively.
                if (acc != null && (acc.userName.equalsIgnoreCase(username) || acc.displayName.equalsIgnoreCase(username) || acc.userAlias.equals(username))) {
                    return true;
                }
            }
            return false;
        } catch (Throwable t) {
            this.app.logError(2, "(accounts) UsernameExists", t);
            return false;
        }
    }

    public final boolean hasServer(String server) {
        try {
            if (server == null || server.length() <= 0) {
                return false;
            }
            if (this.accounts == null) {
                return false;
            }
            for (Account acc : this.accounts) {
                // Plain string comparison against server or proxy, ignoring case but without any
                // host or port normalization.
                if (acc != null && (acc.server.equalsIgnoreCase(server) || acc.proxy.equalsIgnoreCase(server))) {
                    return true;
                }
            }
            return false;
        } catch (Throwable t) {
            this.app.logError(2, "(accounts) ServerExists", t);
            return false;
        }
    }

    /**
     * Walks the list remembering the last non-empty server and proxy, and reports true as soon as
     * a non-empty value differs from the remembered one. Empty values are neither conflicts nor
     * reset the memory: servers "a", "", "A" give false, while "a", "b" give true.
     */
    public final boolean hasConflictingServers() {
        try {
            if (this.accounts == null) {
                return false;
            }
            String currentServer = "";
            String currentProxy = "";
            for (Account acc : this.accounts) {
                if (acc != null) {
                    if (currentServer.length() > 0 && acc.server.length() > 0 && !currentServer.equalsIgnoreCase(acc.server)) {
                        return true;
                    }
                    if (currentProxy.length() > 0 && acc.proxy.length() > 0 && !currentProxy.equalsIgnoreCase(acc.proxy)) {
                        return true;
                    }
                    if (acc.server.length() > 0) {
                        currentServer = acc.server;
                    }
                    if (acc.proxy.length() > 0) {
                        currentProxy = acc.proxy;
                    }
                }
            }
            return false;
        } catch (Throwable t) {
            this.app.logError(2, "(accounts) ServerExists", t);
            return false;
        }
    }

    /**
     * True when PhoneEngine.matchesNames accepts the given name against the user name, alias or
     * display name of any entry.
     */
    public final boolean isForLocalUser(String userName) {
        try {
            if (userName == null || userName.length() <= 0) {
                return false;
            }
            if (this.accounts == null) {
                return false;
            }
            for (Account acc : this.accounts) {
                if (acc != null) {
                    if (PhoneEngine.matchesNames(userName, acc.userName)) {
                        return true;
                    }
                    if (PhoneEngine.matchesNames(userName, acc.userAlias)) {
                        return true;
                    }
                    if (PhoneEngine.matchesNames(userName, acc.displayName)) {
                        return true;
                    }
                }
            }
            return false;
        } catch (Throwable t) {
            this.app.logDebug(2, "(accounts) MessageIsForLocalUser", t);
            return false;
        }
    }

    /**
     * Looks up the list entry standing for acc. Exact sameAs matches are searched first, in list
     * order, in two loops that both return the first exact match; only when partialMatch is set
     * does the search fall back to the first entry sharing acc's domain through sameDomain.
     * Returns null for a null argument, a missing list or no match.
     */
    public final Account find(Account acc, boolean partialMatch) {
        try {
            if (acc == null || this.accounts == null) {
                return null;
            }
            boolean fsame = false;
            for (Account fromList : this.accounts) {
                if (acc.sameAs(fromList)) {
                    if (!acc.enabled) {
                        fsame = true;
                    } else {
                        return fromList;
                    }
                }
            }
            if (fsame) {
                for (Account fromList2 : this.accounts) {
                    if (acc.sameAs(fromList2)) {
                        return fromList2;
                    }
                }
            }
            if (!partialMatch) {
                return null;
            }
            for (Account fromList3 : this.accounts) {
                if (acc.sameDomain(fromList3)) {
                    return fromList3;
                }
            }
            return null;
        } catch (Throwable t) {
            this.app.logError(2, "(accounts) Find", t);
            return null;
        }
    }

    /**
     * Picks the non-FCM entry with the highest matchScore for the endpoint. The comparison is
     * strict, so ties keep the earlier entry and a score of 0 or below is never chosen; on an
     * exception the best entry found so far is returned.
     */
    public final Account findForEndpoint(Endpoint ep) {
        Account best = null;
        int high = 0;
        try {
            if (ep == null || this.accounts == null) {
                return null;
            }
            for (Account fromList : this.accounts) {
                if (fromList != null && !fromList.isFcm) {
                    int score = fromList.matchScore(ep);
                    if (score > high) {
                        high = score;
                        best = fromList;
                    }
                }
            }
            return best;
        } catch (Throwable t) {
            this.app.logError(2, "(accounts) FindForEp", t);
            return best;
        }
    }

    /**
     * True when some enabled entry lies outside ignAcc's domain. An exception yields true rather
     * than false.
     */
    public final boolean hasOtherAccount(Account ignAcc) {
        try {
            if (this.accounts == null || this.accounts.size() <= 0) {
                return false;
            }
            for (Account fromList : this.accounts) {
                if (fromList != null && fromList.enabled && !ignAcc.sameDomain(fromList)) {
                    return true;
                }
            }
            return false;
        } catch (Throwable t) {
            this.app.logError(2, "(accounts) HasOtherAccount", t);
            return true;
        }
    }

    /**
     * First entry that is both flagged main and enabled; a disabled main is skipped here, although
     * getMain(2) can still return it.
     */
    private Account findMainAccount() {
        try {
            if (this.accounts == null) {
                return null;
            }
            for (Account acc : this.accounts) {
                if (acc != null && acc.isMain > 0 && acc.enabled) {
                    return acc;
                }
            }
            return null;
        } catch (Throwable t) {
            this.app.logError(2, "(accounts) GetMainIfExists", t);
            return null;
        }
    }

    /**
     * Resolves the account to treat as main through a fallback chain. An enabled main wins
     * outright. Each of two passes then tries originGlobal entries matching local settings, any
     * entry matching local settings, any originGlobal entry and any entry matching the global
     * settings; at level 1 or above the fresh global account is tried next. At level 2 or above a
     * list entry flagged main, even disabled, is taken, and finally the highest-priority enabled
     * entry. Level 0 never returns anything outside the list.
     */
    public final Account getMain(int level) {
        Account acc;
        Account ga;
        try {
            Account main = findMainAccount();
            if (main != null) {
                return main;
            }
            // the first pass only accepts enabled accounts, the second any
            boolean tryall = false;
            for (int IsAny = 0; IsAny < 2; IsAny++) {
                if (this.accounts != null) {
                    for (Account acc2 : this.accounts) {
                        if (acc2 != null && (tryall || acc2.enabled)) {
                            if (acc2.originGlobal && acc2.matchesLocal()) {
                                return acc2;
                            }
                        }
                    }
                    for (Account acc3 : this.accounts) {
                        if (acc3 != null && (tryall || acc3.enabled)) {
                            if (acc3.matchesLocal()) {
                                return acc3;
                            }
                        }
                    }
                    for (Account acc4 : this.accounts) {
                        if (acc4 != null && (tryall || acc4.enabled)) {
                            if (acc4.originGlobal) {
                                return acc4;
                            }
                        }
                    }
                    for (Account acc5 : this.accounts) {
                        if (acc5 != null && (tryall || acc5.enabled)) {
                            if (acc5.matchesGlobal()) {
                                return acc5;
                            }
                        }
                    }
                }
                if (level > 0 && (ga = getGlobalAccount()) != null) {
                    boolean gaEnabled = true;
                    // On the first pass the global account is refused when its list entry is
                    // disabled; on the second pass the check is skipped and it is returned
                    // regardless.
                    if (!tryall && (acc = find(ga, true)) != null) {
                        gaEnabled = acc.enabled;
                    }
                    if (gaEnabled) {
                        // The returned global account is a new object from getGlobalAccount, not a
                        // list entry, so callers must compare it with sameAs rather than by
                        // identity.
                        ga.originGlobal = true;
                        return ga;
                    }
                }
                tryall = true;
            }
            if (level > 1 && this.accounts != null) {
                for (Account acc6 : this.accounts) {
                    if (acc6 != null && acc6.isMain > 0) {
                        return acc6;
                    }
                }
                // No filters given, so getBestAccount only weighs getPriority among enabled,
                // complete entries.
                Account best = getBestAccount(-1, "", "", "");
                if (best != null) {
                    return best;
                }
            }
            return null;
        } catch (Throwable t) {
            this.app.logError(2, "(accounts) GetMain", t);
            return null;
        }
    }

    /**
     * Chooses the enabled, complete entry with the highest getPriority that is at least minScore,
     * with ties keeping the earlier entry. With no filters that is the whole search. Otherwise
     * strictness levels 0 to 2 are passed to matchesAny in turn and the first level yielding a
     * candidate wins; when that fails and both a user and a host or expected value are given, one
     * more round accepts entries matching the user alone or the host alone. For user "alice" and
     * host "b.example", an account for alice elsewhere or any account on b.example can win in that
     * round.
     */
    public final Account getBestAccount(int minScore, String user, String host, String expect) {
        int maxScore = -1;
        Account best = null;
        try {
            if (user.length() <= 0 && host.length() <= 0 && expect.length() <= 0) {
                for (Account account : this.accounts) {
                    if (account != null && account.hasRequiredFields() && account.enabled) {
                        int score = account.getPriority();
                        if (score > maxScore && score >= minScore) {
                            maxScore = score;
                            best = account;
                        }
                    }
                }
                return best;
            }
            for (int full = 0; full < 3; full++) {
                for (Account account2 : this.accounts) {
                    if (account2 != null && account2.hasRequiredFields() && account2.enabled) {
                        int score2 = account2.getPriority();
                        if (score2 > maxScore && score2 >= minScore && account2.matchesAny(full, user, host, expect)) {
                            maxScore = score2;
                            best = account2;
                        }
                    }
                }
                if (best != null) {
                    return best;
                }
            }
            // Splitting the filters only makes sense with a user and at least one host-side value;
            // otherwise the relaxed round would repeat the one above.
            if ((host.length() <= 0 && expect.length() <= 0) || user.length() <= 0) {
                return null;
            }
            for (int full2 = 0; full2 < 3; full2++) {
                for (Account account3 : this.accounts) {
                    if (account3 != null && account3.hasRequiredFields() && account3.enabled) {
                        int score3 = account3.getPriority();
                        if (score3 > maxScore && score3 >= minScore && (account3.matchesAny(full2, user, "", "") || account3.matchesAny(full2, "", host, expect))) {
                            maxScore = score3;
                            best = account3;
                        }
                    }
                }
                if (best != null) {
                    return best;
                }
            }
            return null;
        } catch (Throwable t) {
            this.app.logError(2, "(accounts) GetBestAccount", t);
            return null;
        }
    }

    /**
     * Demotes every main entry and recomputes mainState in the same loop: it ends as 1 only when
     * an entry that was already an enabled secondary exists, so demoted entries do not count. For
     * entries [enabled main, disabled secondary] mainState ends as 0.
     */
    private void clearOldMain() {
        try {
            if (this.accounts == null) {
                return;
            }
            this.mainState = 0;
            for (Account acc : this.accounts) {
                if (acc != null) {
                    if (acc.isMain > 0) {
                        acc.isMain = 0;
                    } else if (acc.enabled) {
                        this.mainState = 1;
                    }
                }
            }
        } catch (Throwable t) {
            this.app.logDebug(2, "(accounts) ClearOldMain", t);
        }
    }

    /**
     * Promotion goes through addOrMerge with setAsMain 1 and non-exact merging, so the account is
     * merged into a matching entry or added, and then written into the global settings.
     */
    public final boolean setMainAccount(Account acc) {
        if (acc != null) {
            try {
                if (this.app.logLevel >= 5) {
                    this.app.log(5, "EVENT, (accounts) set main account: " + acc.describe());
                }
                if (addOrMerge(acc, 1, false) != null) {
                    return true;
                }
                return false;
            } catch (Throwable t) {
                this.app.logError(2, "(accounts) SwitchMain", t);
                return false;
            }
        }
        return false;
    }

    /**
     * Builds a new Account from the global configuration on each call: names come from the main
     * window fields when it exists, falling back to the stored settings for empty user name and
     * alias; the other fields come from engine state. The result is marked main and non-FCM.
     * Returns null when neither user name nor alias is set or the server fails
     * PhoneEngine.isValidServer.
     */
    public static Account getGlobalAccount() {
        PhoneEngine engine = PhoneEngine.current();
        if (engine == null) {
            return null;
        }
        try {
            Account acc = new Account(engine);
            if (engine.mainWindow != null) {
                acc.userName = engine.mainWindow.userField.getText();
                acc.userAlias = engine.mainWindow.sipUsernameField.getText();
                acc.displayName = engine.mainWindow.displayNameField.getText();
            }
            if (acc.userName.length() <= 0) {
                acc.userName = engine.getSetting("username");
            }
            if (acc.userAlias.length() <= 0) {
                acc.userAlias = engine.getSetting("sipusername");
            }
            acc.outboundRoute = engine.getOutboundRoute();
            acc.server = engine.getAddressSetting(9366);
            acc.proxy = PhoneEngine.proxyAddress;
            acc.realm = engine.realm;
            acc.transport = engine.transport;
            acc.registrationExpiry = engine.registerInterval;
            acc.isFcm = false;
            acc.isMain = 1;
            if (acc.userName.length() <= 0 && acc.userAlias.length() <= 0) {
                return null;
            }
            if (!PhoneEngine.isValidServer(acc.server)) {
                return null;
            }
            return acc;
        } catch (Throwable t) {
            if (engine != null) {
                engine.logError(2, "(accounts) GetGlobalAccount", t);
                return null;
            }
            return null;
        }
    }

    /**
     * Sends an "ACCOUNT" event naming the main account, made of the endpoint index, 1, and the
     * account in formats 2 and 3. accountMode 0 never sends, mode 1 sends only with a non-zero
     * accountVerifyLevel, and modes below 2 also need a secondary account. A null mainAcc is
     * resolved from the line endpoint at epIndex.
     */
    public static void onMainAccountChanged(Account mainAcc, int epIndex) {
        PhoneEngine engine = null;
        try {
            if (PhoneEngine.accountMode == 0) {
                return;
            }
            if (PhoneEngine.accountMode == 1 && PhoneEngine.accountVerifyLevel == 0) {
                return;
            }
            engine = PhoneEngine.current();
            if (engine == null) {
                return;
            }
            Account acc = mainAcc;
            if (acc == null && engine.accounts != null && engine.mainThread != null) {
                Endpoint ep = engine.mainThread.GetLineEp(epIndex, false);
                if (ep != null) {
                    acc = engine.accounts.findForEndpoint(ep);
                }
            }
            if (acc == null) {
                return;
            }
            // For the default index the format-2 key suppresses repeats, compared ignoring case;
            // the key is stored before the secondary check, so an event skipped for lack of a
            // secondary still counts as sent.
            if (epIndex < 0) {
                String key = acc.formatForMode(2);
                if (engine.lastMainAccountKey != null && engine.lastMainAccountKey.length() > 0 && engine.lastMainAccountKey.equalsIgnoreCase(key)) {
                    return;
                }
                engine.lastMainAccountKey = key;
            }
            if (PhoneEngine.accountMode < 2 && (engine.accounts == null || engine.accounts.accounts == null || !engine.accounts.hasSecondary())) {
                return;
            }
            engine.sendEvent("ACCOUNT," + PhoneEngine.toText(epIndex) + ",1," + acc.formatForMode(2) + "," + acc.formatForMode(3), 0, 511);
        } catch (Throwable t) {
            if (engine != null) {
                engine.logError(2, "(accounts) OnMainAccountChanged", t);
            }
        }
    }

    /**
     * Writes acc into the engine's global options, saves the settings, marks acc main and
     * announces it through onMainAccountChanged. When the current global account already equals
     * acc under sameAs with its second argument true, nothing is written and true is returned
     * without an announcement. startIfNeeded allows registration to start. Returns false for a
     * null or incomplete account.
     */
    private static boolean setGlobalAccount(Account acc, boolean startIfNeeded) {
        if (acc == null) {
            return false;
        }
        PhoneEngine engine = null;
        try {
            if (acc.hasRequiredFields()) {
                engine = PhoneEngine.current();
                if (engine == null) {
                    return false;
                }
                acc.isMain = 1;
                Account globalAcc = getGlobalAccount();
                if (globalAcc != null && globalAcc.sameAs(acc, true)) {
                    if (acc.transport >= 0 && globalAcc.transport < 0) {
                        globalAcc.transport = 0;
                    }
                    return true;
                }
                if (engine.logLevel >= 5) {
                    engine.log(5, "EVENT, (accounts) set global account (allow_reg: " + PhoneEngine.toText(startIfNeeded) + "): " + acc.describe());
                }
                // Server, user, outbound route, expiry and transport are written only when set, so
                // empty values keep the stored options; proxy, alias and display name are always
                // written, even empty.
                if (acc.server.length() > 0) {
                    engine.setOption("serveraddress", acc.server, true, 888, true);
                }
                engine.setOption("proxyaddress", acc.proxy, true, 888, true);
                if (acc.getUser().length() > 0) {
                    engine.setOption("username", acc.getUser(), true, 888, true);
                }
                engine.setOption("sipusername", acc.userAlias, true, 888, true);
                engine.setOption("displayname", acc.displayName, true, 888, true);
                if (acc.outboundRoute.length() > 0) {
                    engine.setOption("password", acc.outboundRoute, true, 888, true);
                }
                // Realm is written when either side has one, so an account without a realm clears
                // a realm that was set before.
                if (acc.realm.length() > 0 || engine.realm.length() > 0) {
                    engine.setOption("realm", acc.realm, true, 888, true);
                }
                if (acc.registrationExpiry > 0) {
                    engine.setOption("registerinterval", PhoneEngine.toText(acc.registrationExpiry), true, 888, true);
                }
                if (acc.transport >= 0) {
                    engine.setOption("transport", PhoneEngine.toText(acc.transport), true, 888, true);
                }
                engine.saveSettings();
                boolean startReg = false;
                // Registration starts either when the main thread exists and startedState is 2, or
                // when nothing has started, modeFlag is 1, auto-register is on, the window exists
                // and there was no valid global account before this call.
                if (startIfNeeded) {
                    if (engine.mainThread != null && engine.startedState == 2) {
                        startReg = true;
                    } else if (engine.startedState == 0 && PhoneEngine.modeFlag == 1 && engine.autoRegister && engine.mainWindow != null && !Account.isValid(globalAcc)) {
                        startReg = true;
                    }
                }
                if (startReg) {
                    if (engine.logLevel >= 3) {
                        engine.log(3, "EVENT,(accounts) will register global account (started: " + PhoneEngine.toText(engine.startedState) + ") (" + PhoneEngine.causeLabel(engine.startCause, "setglobal", "firstglobal") + "): " + acc.describe());
                    }
                    // Only an engine that has not reached startedState 2 moves its window to state
                    // 9 before registering.
                    if (engine.startedState != 2) {
                        engine.mainWindow.setState(9);
                    }
                    engine.registering = true;
                    engine.regState = 2;
                    if (engine.mainThread != null) {
                        engine.mainThread.AsyncAction(5, null, -1, "", PhoneEngine.causeLabel(engine.startCause, "setglobal", "firstglobal"));
                    }
                }
                onMainAccountChanged(acc, -1);
                return true;
            }
            return false;
        } catch (Throwable t) {
            if (engine != null) {
                engine.logError(2, "(accounts) SetGlobalAccount", t);
                return false;
            }
            return false;
        }
    }

    /**
     * Blanks the server, user name, alias, display name and realm options and saves; proxy, route,
     * transport and interval are left as they are.
     */
    private static boolean clearGlobalAccount() {
        PhoneEngine engine = PhoneEngine.current();
        if (engine == null) {
            return false;
        }
        try {
            if (engine.logLevel >= 5) {
                engine.log(5, "EVENT, (accounts) clear global account");
            }
            engine.setOption("serveraddress", "", true, 888, true);
            engine.setOption("username", "", true, 888, true);
            engine.setOption("sipusername", "", true, 888, true);
            engine.setOption("displayname", "", true, 888, true);
            engine.setOption("realm", "", true, 888, true);
            engine.saveSettings();
            // getGlobalAccount prefers the window fields over the settings, so they are cleared
            // too, or the old names would be read back.
            if (engine.mainWindow != null) {
                engine.mainWindow.clearFields();
            }
            return true;
        } catch (Throwable t) {
            if (engine != null) {
                engine.logError(2, "(accounts) ClearGlobalAccount", t);
                return false;
            }
            return false;
        }
    }

    /**
     * Parses a list of account strings and merges each into this list. The separator is ';' unless
     * the string has none and ends with '#', so "a#b#" splits on '#' and "a;b#" on ';'. At most
     * 100 tokens are read, and more than five failures in a row stop parsing. Entries starting
     * with "[DISABLED]" are skipped without counting as failures. Returns whether any entry was
     * added or merged; the literal "null" clears the list and returns true.
     */
    private boolean loadFromString(String accStr) {
        try {
            if (accStr == null) {
                return false;
            }
            if (accStr.length() < 3) {
                return false;
            }
            if (this.app.logLevel >= 7) {
                this.app.log(7, "EVENT,(accounts) load from string, length " + PhoneEngine.intToString(accStr.length()));
            }
            if (accStr.equalsIgnoreCase("null")) {
                clear();
                return true;
            }
            this.loading = true;
            boolean hasChanges = false;
            int fails = 0;
            String separator = ";";
            if (!accStr.contains(";") && accStr.charAt(accStr.length() - 1) == '#') {
                separator = "#";
            }
            // The separator is appended so that the last entry is terminated like the others.
            String rest = accStr + separator;
            Account mainAcc = null;
            for (int cnt = 0; cnt < 100 && rest.length() > 0; cnt++) {
                String humanStr = this.app.firstToken(rest, separator, false);
                rest = this.app.rest(rest, separator, false);
                // An empty token is counted here and again below when no Account is built for it,
                // so three empty tokens in a row already push fails from 0 to 6 and end the loop.
                if (humanStr.length() <= 0) {
                    fails++;
                    if (fails > 5) {
                        break;
                    }
                }
                if (humanStr.indexOf("[DISABLED]") != 0) {
                    Account acc = humanStr != null && humanStr.length() > 0 ? new Account(this.app) : null;
                    if (acc != null) {
                        if (acc.loadFromString(humanStr)) {
                            // A further main-flagged entry that does not resolve to the main
                            // already chosen is demoted before merging, so addOrMerge does not
                            // switch the main account mid-load.
                            if (mainAcc != null && acc.isMain > 0 && find(acc, true) != mainAcc) {
                                acc.isMain = 0;
                            }
                            // -1 lets each entry's own main flag decide its role.
                            acc = addOrMerge(acc, -1, false);
                        } else {
                            acc = null;
                        }
                    }
                    if (acc == null) {
                        fails++;
                        if (fails > 5) {
                            break;
                        }
                    } else {
                        // only the first main account keeps its main flag
                        if (acc.isMain > 0) {
                            if (mainAcc == null) {
                                mainAcc = acc;
                            } else if (mainAcc != acc) {
                                acc.isMain = 0;
                            }
                        }
                        // Any successful entry resets the failure count, so the limit applies to
                        // consecutive failures only.
                        fails = 0;
                        hasChanges = true;
                    }
                }
            }
            // The loading flag is cleared on both the normal and the exception path, or every
            // later save would stay suppressed.
            this.loading = false;
            if (hasChanges) {
                save();
            }
            return hasChanges;
        } catch (Throwable t) {
            this.app.logDebug(2, "(accounts) LoadFromString", t);
            this.loading = false;
            return false;
        }
    }

    /**
     * Mode -1 lists every entry, enabled or not, without prefix or status, joined by ';'; save()
     * stores this string and the constructor parses it again.
     */
    public final String serialize() {
        return getAccountsString(-1, "", false, ";");
    }

    /**
     * Chooses the format code for a display list: 4 when no other entry shares this account's
     * user, 5 when the user is shared but the server is not, 2 otherwise. For alice on a.example
     * and alice on b.example the users collide and the servers differ, so each gets 5. An empty
     * user can never give 4, nor an empty server 5; entries equal under sameAs are not counted as
     * others.
     */
    public final int getDisplayFormat(Account acc) {
        if (acc != null && this.accounts != null) {
            try {
                String user = acc.getUser();
                String server = acc.getServer();
                boolean userExists = false;
                boolean serverExists = false;
                for (Account tacc : this.accounts) {
                    if (tacc != null && !tacc.sameAs(acc)) {
                        String user2 = tacc.getUser();
                        String server2 = tacc.getServer();
                        if (!userExists && user2.equalsIgnoreCase(user)) {
                            userExists = true;
                            // Once both a shared user and a shared server are found the answer is
                            // fixed at 2, so the scan stops.
                            if (serverExists) {
                                break;
                            }
                        }
                        if (!serverExists && server2.equalsIgnoreCase(server)) {
                            serverExists = true;
                            if (userExists) {
                                break;
                            }
                        }
                    }
                }
                if (!userExists && user.length() > 0) {
                    return 4;
                }
                if (!serverExists && server.length() > 0) {
                    return 5;
                }
                return 2;
            } catch (Throwable t) {
                this.app.logDebug(5, "(accounts) GetAccountDisplayFormat", t);
                return 2;
            }
        }
        return 2;
    }

    /**
     * Joins the entries with the separator, defaulting to ';' when it is empty. Modes 1 and below
     * list every entry, higher modes only enabled ones, and mode 3 picks each entry's format
     * through getDisplayFormat. addStr prefixes main entries only, and addStatus appends the
     * registration state in brackets.
     */
    public final String getAccountsString(int mode, String addStr, boolean addStatus, String separator) {
        try {
            if (this.accounts == null) {
                return "";
            }
            if (separator.length() <= 0) {
                separator = ";";
            }
            StringBuilder sb2 = new StringBuilder();
            for (Account acc : this.accounts) {
                if (acc != null && (mode <= 1 || acc.enabled)) {
                    int outFormat = mode;
                    if (mode == 3) {
                        outFormat = getDisplayFormat(acc);
                    }
                    if (sb2.length() > 0) {
                        // the main account is always listed first
                        if (acc.isMain > 0) {
                            // A main entry found later is inserted in front with its separator
                            // after it; with more than one main, the last one ends up first.
                            sb2.insert(0, addStr + acc.formatForMode(outFormat) + (addStatus ? " [" + getRegStateString(acc) + "]" : "") + separator);
                        } else {
                            sb2.append(separator);
                            sb2.append(acc.formatForMode(outFormat));
                            if (addStatus) {
                                sb2.append(" [");
                                sb2.append(getRegStateString(acc));
                                sb2.append("]");
                            }
                        }
                    } else {
                        // The first entry written carries addStr only when it is main.
                        if (acc.isMain > 0 && addStr.length() > 0) {
                            sb2.append(addStr);
                        }
                        sb2.append(acc.formatForMode(outFormat));
                        if (addStatus) {
                            sb2.append(" [");
                            sb2.append(getRegStateString(acc));
                            sb2.append("]");
                        }
                    }
                }
            }
            return sb2.toString();
        } catch (Throwable t) {
            this.app.logDebug(2, "(accounts) ToString", t);
            return "";
        }
    }

    /**
     * Turns an account's state into a label by ordered checks: no engine, invalid, disabled,
     * engine not running, no registered endpoint, then the endpoint's attemptCount, where -1 to 3
     * map to labels and any other value gives "Unknown". For any of those four states except 1 a
     * non-empty auth error is appended, so attemptCount 2 with an error gives "Failed (<error>)".
     */
    private String getRegStateString(Account acc) {
        try {
            if (this.app == null) {
                return "Not started";
            }
            if (!Account.isValid(acc)) {
                return "Invalid";
            }
            if (!acc.enabled) {
                return "Disabled";
            }
            if (this.app.mainThread == null || this.app.mainThread.eplist == null) {
                // Without running endpoints an entry in this list is reported as not started,
                // anything else as missing.
                if (containsAccount(acc)) {
                    return "Not started";
                }
                return "Missing";
            }
            Endpoint ep = acc.findRegisteredEp(-1);
            if (ep == null) {
                if (containsAccount(acc)) {
                    // An entry in the list with no endpoint and no outbound route gets "Missing
                    // password"; other listed entries are simply not started yet.
                    if (acc.outboundRoute.length() <= 0) {
                        return "Missing password";
                    }
                    return "Not started";
                }
                return "No account";
            }
            String value = "Unknown";
            if (ep.attemptCount == -1) {
                value = "Not initialized";
            } else if (ep.attemptCount == 0) {
                value = "Connecting...";
            } else if (ep.attemptCount == 1) {
                value = "Connected";
            } else if (ep.attemptCount == 2) {
                value = "Failed";
            } else if (ep.attemptCount == 3) {
                value = "Unregistered";
            }
            if (ep.attemptCount != 1 && ep.attemptCount >= 0 && ep.attemptCount <= 3 && ep.authError.length() > 0) {
                return value + " (" + ep.authError + ")";
            }
            return value;
        } catch (Throwable t) {
            this.app.logDebug(2, "(accounts) GetAccountRegStateString", t);
            return "Error";
        }
    }

    /**
     * Answers from mainState when it is 0 or 1; any other value scans for an enabled, non-main,
     * non-FCM entry and stores the answer. Because 0 returns false without scanning, every path
     * that adds or enables a secondary must set mainState to 1 or -1.
     */
    public final boolean hasSecondary() {
        if (this.accounts == null || this.mainState == 0) {
            return false;
        }
        if (this.mainState == 1) {
            return true;
        }
        if (this.accounts.size() <= 0) {
            this.mainState = 0;
            return false;
        }
        try {
            for (Account acc : this.accounts) {
                if (acc != null && acc.isMain <= 0 && !acc.isFcm && acc.enabled) {
                    this.mainState = 1;
                    return true;
                }
            }
            this.mainState = 0;
            return false;
        } catch (Throwable t) {
            this.app.logDebug(2, "(accounts) HasSecondary", t);
            return false;
        }
    }

    /**
     * Counts enabled non-main entries, FCM entries included, unlike hasSecondary; a mainState of 0
     * returns 0 without scanning.
     */
    public final int countSecondary() {
        int cnt = 0;
        try {
            if (this.accounts == null || this.mainState == 0) {
                return 0;
            }
            if (this.accounts.size() <= 0) {
                return 0;
            }
            for (Account acc : this.accounts) {
                if (acc != null && acc.isMain <= 0 && acc.enabled) {
                    cnt++;
                }
            }
        } catch (Throwable t) {
            this.app.logDebug(2, "(accounts) SecondaryCount", t);
        }
        return cnt;
    }

    /**
     * Does nothing while loading. Otherwise the serialization goes to both extraAccounts and the
     * stored setting, so the next constructor reads back what was saved here.
     */
    public final void save() {
        if (this.loading) {
            return;
        }
        try {
            String str = serialize();
            this.app.extraAccounts = str;
            this.app.saveSetting("extraregisteraccounts", str);
        } catch (Throwable t) {
            this.app.logDebug(2, "(accounts) Save", t);
        }
    }

    /**
     * Decides whether an account string would act as the main account. With a list, a matching
     * entry, partial matches included, decides through its own main flag; with no match, the
     * string qualifies only when no enabled main exists and it is main-flagged or matches the
     * global settings. Without a list the flag or the global match alone decides. An unparsable
     * string gives false.
     */
    public static boolean isMainCandidate(String addString) {
        PhoneEngine engine = PhoneEngine.current();
        if (engine == null) {
            return false;
        }
        Account acc2 = new Account(engine);
        if (!acc2.loadFromString(addString)) {
            return false;
        }
        Account acc = acc2;
        PhoneEngine current = PhoneEngine.current();
        if (current != null && current.accounts != null && current.accounts.accounts != null) {
            Account match = current.accounts.find(acc, true);
            if (match != null) {
                if (match.isMain <= 0) {
                    return false;
                }
                return true;
            } else if (current.accounts.findMainAccount() == null && (acc.isMain > 0 || acc.matchesGlobal())) {
                return true;
            } else {
                return false;
            }
        } else if (acc.isMain > 0 || acc.matchesGlobal()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Switches the main account to a better secondary for an outgoing number. It needs
     * accountVerifyLevel above 0, or at least 2 when no number is given, and an existing
     * secondary. Calls are throttled below level 3, and the global account is kept when its
     * priority is high enough. Otherwise the best secondary scoring at least 50 for the target
     * host, on a domain different from the global account, is promoted and the engine's switch
     * flags are set.
     */
    public static void verifyMainAccount(String number) {
        PhoneEngine engine = null;
        try {
            if (PhoneEngine.accountVerifyLevel <= 0) {
                return;
            }
            if (number == null) {
                number = "";
            }
            if (number.length() <= 0 && PhoneEngine.accountVerifyLevel < 2) {
                return;
            }
            engine = PhoneEngine.current();
            if (engine == null || engine.accounts == null || engine.accounts.accounts == null) {
                return;
            }
            if (!engine.accounts.hasSecondary()) {
                return;
            }
            String target = "";
            boolean checkHost = true;
            if (number.length() > 0) {
                String destu;
                // A full address is normalized directly; a bare number is looked up in its "d_"
                // destination setting, and without a '#' prefix the setting value itself becomes
                // the target.
                if (number.contains("@")) {
                    destu = engine.normalizeUser(number, number);
                } else if ((destu = engine.getSetting("d_" + number, "", true)).length() > 0 && destu.charAt(0) == '#') {
                    // a leading '#' marks a destination that is not matched by host
                    checkHost = false;
                    destu = destu.substring(1);
                }
                target = destu.toLowerCase();
            }
            // The throttle window is 3000 ms with a target, 6000 ms by default and 12000 ms for a
            // number without a target under longWait, doubled when no number is given: 6000
            // becomes 12000.
            long timeout = 6000L;
            if (target.length() > 0) {
                timeout = 3000L;
            } else if (number.length() > 0) {
                boolean slowNetwork = PhoneEngine.slowNetwork;
                if (PhoneEngine.longWait) {
                    timeout = 12000L;
                }
            }
            if (number.length() <= 0) {
                timeout <<= 1;
            }
            // Below verify level 3 a call inside the window is skipped; a negative difference,
            // from a clock going back, does not block.
            if (PhoneEngine.accountVerifyLevel < 3 && engine.lastVerifyTime != 0L && PhoneEngine.nowMillis() - engine.lastVerifyTime < timeout && PhoneEngine.nowMillis() - engine.lastVerifyTime >= 0L) {
                return;
            }
            Account globalBest = getGlobalAccount();
            if (globalBest == null) {
                return;
            }
            int priority = globalBest.getPriority();
            // A global account scoring 35 or more is capped at 35 when the target's host differs
            // from its server, both as a host and as a normalized URI, so a secondary can outrank
            // it.
            if (priority >= 35 && target.length() > 0 && checkHost
                    && !engine.normalizeHost(target, 0).equalsIgnoreCase(engine.normalizeHost(globalBest.getServer(), 0))
                    && !engine.normalizeUri(engine.normalizeHost(target, 0), 0, true).equalsIgnoreCase(engine.normalizeUri(engine.normalizeHost(globalBest.getServer(), 0), 0, true))) {
                priority = 35;
            }
            // 40 or more keeps the global account whatever the target is.
            if (priority >= 40) {
                return;
            }
            // Without a number, a global account scoring 10 to 19 that has a user but no
            // registered endpoint is also kept.
            if (priority >= 10 && priority < 20 && number.length() <= 0 && globalBest.findRegisteredEp(-1) == null && globalBest.getUser().length() > 0) {
                return;
            }
            // priority is below 40 here, so priority + 2 is at most 41 and minScore comes out as
            // 50.
            int minScore = priority + 2;
            if (minScore < 50) {
                minScore = 50;
            }
            Account secBest = engine.accounts.getBestAccount(minScore, "", target, "");
            // The candidate must lie on another domain than the global account, or switching would
            // change nothing.
            if (secBest != null && secBest != globalBest && !secBest.sameDomain(globalBest)) {
                if (engine.logLevel >= 5) {
                    engine.log(5, "EVENT, (accounts) auto switch main account for " + number + " / " + target + " from old: " + globalBest.describe());
                }
                if (engine.accounts.setMainAccount(secBest)) {
                    engine.accountChangeType = 1;
                    // The switch resets lastMainChange, moves mainPhase 1 to 3, records the switch
                    // time (and the first one, once) and clears waitingMain, before logging which
                    // address became main.
                    engine.lastMainChange = 0L;
                    if (engine.mainPhase == 1) {
                        engine.mainPhase = 3;
                    }
                    engine.mainSwitchPending = true;
                    PhoneEngine.accountSwitched = true;
                    engine.preInitMain = true;
                    engine.switchTime = PhoneEngine.nowMillis();
                    if (engine.firstSwitchTime == 0L) {
                        engine.firstSwitchTime = engine.switchTime;
                    }
                    if (engine.waitingMain) {
                        engine.waitingMain = false;
                    }
                    if (number.length() > 0) {
                        engine.log(1, "EVENT, main account changed to: " + secBest.getAddress());
                        return;
                    }
                    engine.log(1, "EVENT, account switched to: " + secBest.getAddress());
                }
            }
        } catch (Throwable t) {
            if (engine != null) {
                engine.logDebug(5, "(accounts) VerifyMainAccount", t);
            }
        }
    }
}
