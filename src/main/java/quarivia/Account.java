/*
 * Holds one SIP-style account (server, proxy, realm, user, alias, display name, a credential
 * string, transport, expiry and flags) and moves it between three forms: the comma-separated text
 * written by serialize and read by loadFromString, the direct setters loadFrom and loadDetails,
 * and Endpoint objects through toEndpoint and loadFromEp. Every load path ends in
 * hasRequiredFields, which needs a user or alias plus a host that PhoneEngine.isValidHost accepts.
 * The matching methods compare the account with endpoints, with usernames from the UI and
 * settings, and with other accounts. findRegisteredEp applies matchScore across the main thread's
 * endpoint list, and getPriority ranks the account from that result. All of these reach their
 * helpers through the shared engine in phone.
 */
package quarivia;

import java.util.Iterator;

public final class Account
{
	/**
	 * Engine used for logging, configuration lookups and string helpers; the constructor always
	 * leaves it non-null.
	 */
	PhoneEngine phone = null;

	public String userName;
	public String userAlias;
	public String displayName;
	/**
	 * Filled from the part after ':' in a user:password URI and copied by toEndpoint into the
	 * endpoint's password and authPassword; describe only reports its length.
	 */
	public String outboundRoute;

	public String server;
	public String proxy;
	public String realm;

	/**
	 * -1 means unset; loadFromString maps udp to 0, tcp to 1, tls and sips to 2, ws to 3 and wss
	 * to 4, and sameAs treats any two values at or below 0 as equal.
	 */
	public int transport;

	/**
	 * -1 means unset; toEndpoint treats anything below 10 as missing and falls back to the
	 * endpoint's interval or 3600.
	 */
	public long registrationExpiry;

	/**
	 * Not written by serialize; only mergeFrom, copyFrom, featureScore, describe and
	 * loadFromEp-independent code touch it.
	 */
	public boolean originGlobal;

	/**
	 * Three-valued: -1 unknown, 0 secondary, positive main; register, toEndpoint and featureScore
	 * test it with > 0.
	 */
	public int isMain;
	/**
	 * Selects the push-server path in toEndpoint and the accountKind filter in findRegisteredEp.
	 */
	public boolean isFcm;

	public boolean enabled;

	/**
	 * Every string field starts empty rather than null, so the many length() and equals calls
	 * elsewhere need no null checks for values set only here.
	 */
	public Account(PhoneEngine e)
	{
		this.phone = null;

		this.userName = "";
		this.userAlias = "";
		this.displayName = "";
		this.outboundRoute = "";

		this.server = "";
		this.proxy = "";
		this.realm = "";

		this.transport = -1;

		this.registrationExpiry = -1;

		this.originGlobal = false;

		this.isMain = -1;
		this.isFcm = false;

		this.enabled = true;

		// Assigned after the defaults; a null argument falls back to PhoneEngine.getInstance().
		this.phone = e;
		if (this.phone == null)
		{
			this.phone = PhoneEngine.getInstance();
		}
	}

	/**
	 * Makes a value fit between the commas of serialize. The credential (forOutbound) is escaped
	 * so loadFromString, which unescapes every field, can restore it; every other field gets
	 * commas and semicolons replaced by spaces, which does not round-trip. Example: " a,b;c " is
	 * trimmed, then becomes "a b c".
	 */
	private String normalizeSeparators(String str, boolean forOutbound)
	{
		String result = str.trim();
		if (forOutbound)
		{
			if (result.contains(",") || result.contains(";"))
			{
				return PhoneEngine.escapeSeparators(result);
			}
			return result;
		}
		if (result.contains(","))
		{
			result = this.phone.replaceText(result, ",", " ", true);
		}
		if (result.contains(";"))
		{
			result = this.phone.replaceText(result, ";", " ", true);
		}
		return result;
	}

	/**
	 * Mode 3 first asks the account manager for this account's own mode and then uses that value
	 * in the switch. Modes 2 and 3 give user@server, 4 prefers the user and 5 prefers the server
	 * with the other as fallback, and any other value gives the full serialized string.
	 */
	public final String formatForMode(int mode)
	{
		// When no account manager exists, mode 3 stays 3 and gives the address form.
		if (mode == 3 && this.phone.accountManager != null)
		{
			mode = this.phone.accountManager.getDisplayFormat(this);
		}
		switch (mode)
		{
			case 2:
			case 3:
				return getAddress();
			case 4:
				if (getUser().length() > 0)
				{
					return getUser();
				}
				return getServer();
			case 5:
				if (getServer().length() > 0)
				{
					return getServer();
				}
				return getUser();
			default:
				return serialize();
		}
	}

	/**
	 * Both parts come through getUser and getServer, so an empty userName falls back to the alias
	 * and an empty server to the proxy or a config entry. Example: user 100 and server host1 give
	 * "100@host1"; with no user the result is just "host1".
	 */
	public final String getAddress()
	{
		String usr = getUser();
		String srv = getServer();
		if (usr.length() > 0 && srv.length() > 0)
		{
			return usr + "@" + srv;
		}
		if (usr.length() > 0)
		{
			return usr;
		}
		return srv;
	}

	/**
	 * Field positions 0 to 11 here are exactly the indexes of the switch in loadFromString, so any
	 * reorder or addition has to be made in both places. originGlobal is not written, so it is
	 * lost in a round trip.
	 */
	public final String serialize()
	{
		String result = "" + normalizeSeparators(this.server, false) + "," + normalizeSeparators(this.userName, false) + "," + normalizeSeparators(this.outboundRoute, true) + "," + PhoneEngine.longToString(this.registrationExpiry) + "," + normalizeSeparators(this.proxy, false) + "," + normalizeSeparators(this.realm, false) + "," + normalizeSeparators(this.userAlias, false) + "," + normalizeSeparators(this.displayName, false) + "," + PhoneEngine.intToString(this.transport) + "," + PhoneEngine.intToString(this.isMain) + "," + PhoneEngine.boolToString(this.isFcm) + "," + PhoneEngine.boolToString(this.enabled);
		return result;
	}

	/**
	 * Builds a log line. It groups server, realm and proxy, then user, alias and display name, and
	 * joins each group with "/" after the first label. The credential appears only as its length.
	 * Example: server h1, realm r and only alias a give "srv: h1/r, usr: a, " followed by the
	 * fixed plen, reg, proto, ismain, isorigglobal, isfcm and enabled parts.
	 */
	public final String describe()
	{
		String part1 = "";
		if (this.server.length() > 0)
		{
			part1 = part1 + "srv: " + this.server;
		}
		if (this.realm.length() > 0)
		{
			if (part1.length() > 0)
			{
				part1 = part1 + "/" + this.realm;
			}
			else
			{
				part1 = part1 + "realm: " + this.realm;
			}
		}
		if (this.proxy.length() > 0)
		{
			if (part1.length() > 0)
			{
				part1 = part1 + "/" + this.proxy;
			}
			else
			{
				part1 = part1 + "proxy: " + this.proxy;
			}
		}
		String part2 = "";
		if (this.userName.length() > 0)
		{
			part2 = part2 + "usr: " + this.userName;
		}
		if (this.userAlias.length() > 0)
		{
			if (part2.length() > 0)
			{
				part2 = part2 + "/" + this.userAlias;
			}
			else
			{
				part2 = part2 + "usr: " + this.userAlias;
			}
		}
		if (this.displayName.length() > 0)
		{
			if (part2.length() > 0)
			{
				part2 = part2 + "/" + this.displayName;
			}
			else
			{
				part2 = part2 + "display: " + this.displayName;
			}
		}
		if (part1.length() > 0)
		{
			if (part2.length() > 0)
			{
				part1 = part1 + ", " + part2;
			}
			// A trailing ", " is appended so that the fixed "plen:" part that follows is separated
			// from the groups.
			part1 = part1 + ", ";
		}
		else if (part2.length() > 0)
		{
			part1 = part2 + ", ";
		}
		String uri = getAddress();
		if (uri.length() > 0)
		{
			uri = "uri: " + uri + ", ";
		}
		return uri + part1 + "plen: " + PhoneEngine.intToString(this.outboundRoute.length()) + ", reg: " + PhoneEngine.longToString(this.registrationExpiry) + ", proto: " + PhoneEngine.transportName(this.transport) + ", ismain: " + PhoneEngine.intToString(this.isMain) + ", isorigglobal: " + PhoneEngine.boolToString(this.originGlobal) + ", isfcm: " + PhoneEngine.boolToString(this.isFcm) + ", enabled: " + PhoneEngine.boolToString(this.enabled);
	}

	/**
	 * Null arguments keep the current values, but isFcm is always overwritten. The result is
	 * hasRequiredFields, and fields already assigned stay assigned even when it returns false. Any
	 * exception is logged and gives false.
	 */
	public final boolean loadFrom(String srv, String proxyval, String usr, String alias, boolean isFcmAcc)
	{
		try
		{
			if (srv != null)
			{
				this.server = srv;
			}
			if (proxyval != null)
			{
				this.proxy = proxyval;
			}
			if (usr != null)
			{
				this.userName = usr;
			}
			if (alias != null)
			{
				this.userAlias = alias;
			}
			this.isFcm = isFcmAcc;
			// Validation runs after the assignments because hasRequiredFields reads the fields
			// just set.
			if (!hasRequiredFields())
			{
				if (this.phone.logLevel >= 5)
				{
					this.phone.log(5, "WARNING, (account) invalid account load A: " + describe());
				}
				return false;
			}
			if (this.phone.logLevel >= 8)
			{
				this.phone.log(8, "EVENT, (account) loaded A: " + describe());
			}
			return true;
		}
		catch (Throwable e)
		{
			this.phone.logException(2, "(account) LoadFrom", e);
		}
		return false;
	}

	/**
	 * Same pattern as loadFrom. The strings are kept when their argument is null, while transport,
	 * expiry and isMain are always taken and isFcm is forced to false. pass is stored in
	 * outboundRoute.
	 */
	public final boolean loadDetails(String srv, String proxyval, String usr, String alias, String display, String pass, int transportType, long registrationExpiry, int mainFlag)
	{
		try
		{
			if (srv != null)
			{
				this.server = srv;
			}
			if (proxyval != null)
			{
				this.proxy = proxyval;
			}
			if (usr != null)
			{
				this.userName = usr;
			}
			if (alias != null)
			{
				this.userAlias = alias;
			}
			if (display != null)
			{
				this.displayName = display;
			}
			if (pass != null)
			{
				this.outboundRoute = pass;
			}
			this.transport = transportType;
			this.registrationExpiry = registrationExpiry;
			this.isMain = mainFlag;
			this.isFcm = false;
			if (!hasRequiredFields())
			{
				if (this.phone.logLevel >= 5)
				{
					this.phone.log(5, "WARNING, (account) invalid account load B: " + describe());
				}
				return false;
			}
			if (this.phone.logLevel >= 8)
			{
				this.phone.log(8, "EVENT, (account) loaded B: " + describe());
			}
			return true;
		}
		catch (Throwable e)
		{
			this.phone.logException(2, "(account) LoadFrom", e);
		}
		return false;
	}

	/**
	 * Parses two shapes. One is a single address with an '@' and no comma, read as a URI with
	 * optional quoted name, angle brackets and scheme. The other is the comma-separated form from
	 * serialize; a lone word without '@' or comma becomes the server or the user. Returns false on
	 * null or empty input, a leading "[DISABLED]", or a result failing hasRequiredFields. Fields
	 * changed on the way stay changed.
	 */
	public final boolean loadFromString(String value)
	{
		try
		{
			if (value == null || value.length() <= 0)
			{
				return false;
			}
			// The marker counts only at the very start; elsewhere in the string it is not
			// recognised here.
			if (value.indexOf("[DISABLED]") == 0)
			{
				return false;
			}
			boolean flag = false;
			// A leading "[MAIN]" is remembered in flag and stripped. The URI path then sets isMain
			// to 1, while the comma path uses it only when field 9 is empty.
			if (value.indexOf("[MAIN]") == 0)
			{
				flag = true;
				value = this.phone.substringAfter(value, "[MAIN]", false);
				if (value.length() <= 0)
				{
					return false;
				}
			}
			value = value.trim();
			if (value.length() <= 0)
			{
				return false;
			}
			// Keeps the trimmed input so the log lines can report its length.
			String currentState = value;
			// A comma anywhere sends the value to the comma-separated branch, even if it also
			// contains '@'.
			if (!value.contains(",") && value.contains("@"))
			{
				// A fully quoted value just loses its quotes. Otherwise the text up to the next
				// quote becomes the display name and the rest becomes the value, but only if that
				// rest is at least 3 characters long; if not, the display name is cleared and the
				// value is left untouched. Example: "Desk" <sip:100@h1> gives display name Desk
				// and value <sip:100@h1>.
				if (value.charAt(0) == '"')
				{
					if (value.charAt(value.length() - 1) == '"')
					{
						value = value.substring(1, value.length() - 1);
					}
					else
					{
						String quoted = value.substring(1);
						if (quoted.contains("\""))
						{
							this.displayName = this.phone.beforeFirst(quoted, "\"").trim();
							quoted = this.phone.afterFirst(quoted, "\"").trim();
							if (quoted.length() >= 3)
							{
								value = quoted;
							}
							else
							{
								this.displayName = "";
							}
						}
					}
				}

				// The opening and closing angle brackets are removed independently, so an
				// unbalanced "<x" or "x>" is accepted too.
				if (value.charAt(0) == '<')
				{
					value = value.substring(1);
				}

				if (value.charAt(value.length() - 1) == '>')
				{
					value = value.substring(0, value.length() - 1);
				}
				value = value.trim();

				if (value.length() <= 0)
				{
					return false;
				}

				// The scheme test is case-insensitive, and only the first matching prefix is
				// removed. sip: and tel: leave transport as it was, while sips: sets the same
				// value as tls:. "wss:" does not start with "ws:", so the order of those two tests
				// does not matter.
				if (value.contains(":"))
				{
					if (value.toLowerCase().startsWith("sips:"))
					{
						value = value.substring(5);
						this.transport = 2;
					}
					else if (value.toLowerCase().startsWith("sip:"))
					{
						value = value.substring(4);
					}
					else if (value.toLowerCase().startsWith("tel:"))
					{
						value = value.substring(4);
					}
					else if (value.toLowerCase().startsWith("udp:"))
					{
						value = value.substring(4);
						this.transport = 0;
					}
					else if (value.toLowerCase().startsWith("tcp:"))
					{
						value = value.substring(4);
						this.transport = 1;
					}
					else if (value.toLowerCase().startsWith("tls:"))
					{
						value = value.substring(4);
						this.transport = 2;
					}
					else if (value.toLowerCase().startsWith("ws:"))
					{
						value = value.substring(3);
						this.transport = 3;
					}
					else if (value.toLowerCase().startsWith("wss:"))
					{
						value = value.substring(4);
						this.transport = 4;
					}
					// At most one backslash and then one slash are dropped after the scheme.
					if (value.toLowerCase().startsWith("\\"))
					{
						value = value.substring(1);
					}
					if (value.toLowerCase().startsWith("/"))
					{
						value = value.substring(1);
					}
					value = value.trim();
					if (value.length() <= 0)
					{
						return false;
					}
				}

				// Each extractor gets the current field as its default, so parts missing from the
				// URI keep earlier values.
				this.server = this.phone.extractServer(value, this.server);
				this.userName = this.phone.extractUser(value, this.userName);
				this.displayName = this.phone.extractDisplayName(value, this.displayName);

				// user:password form
				if (this.userName.contains(":"))
				{
					// Example: userName "100:pw" gives outboundRoute decode("pw", "pw") and
					// userName "100"; the alias is cleared because it may belong to the old user.
					String pass = this.phone.substringAfter(this.userName, ":", false);
					this.outboundRoute = this.phone.decode(pass, pass);
					this.userName = PhoneEngine.unescapeSeparators(this.phone.substringBefore(this.userName, ":", false));
					this.userAlias = "";
				}
				// Applied only in the URI branch; without the marker isMain keeps its current
				// value.
				if (flag)
				{
					this.isMain = 1;
				}
			}
			else
			{
				// A value without comma and without '@' is a single word: isValidHost decides
				// whether it is the server or the user. Emptying value then skips the field loop.
				if (!value.contains(","))
				{
					if (PhoneEngine.isValidHost(value))
					{
						this.server = value;
					}
					else
					{
						this.userName = value;
					}
					value = "";
				}
				else
				{
					// The extra comma gives the last field the same terminator as the others, so
					// each loop pass can cut at the next comma.
					value = value + ",";
				}
				int count = 0;
				// Reads at most 20 fields; indexes above 11 are consumed but not stored.
				while (count < 20 && value.length() > 0)
				{
					String field = this.phone.substringBefore(value, ",", false).trim();
					// Up to two layers of surrounding double quotes are removed before decoding
					// and unescaping.
					if (field.length() > 1 && field.charAt(0) == '"' && field.charAt(field.length() - 1) == '"')
					{
						field = field.substring(1, field.length() - 1).trim();
					}
					if (field.length() > 1 && field.charAt(0) == '"' && field.charAt(field.length() - 1) == '"')
					{
						field = field.substring(1, field.length() - 1).trim();
					}
					field = PhoneEngine.unescapeSeparators(this.phone.decode(field, field)).trim();
					// "DEF" keeps the current value of the field
					if (field.length() != 3 || !field.equals("DEF"))
					{
						// "NULL" and "undefined" clear the field, unlike "DEF", which leaves it as
						// it was.
						if (field.length() == 4 && field.equals("NULL"))
						{
							field = "";
						}
						else if (field.length() == 9 && field.equals("undefined"))
						{
							field = "";
						}
						switch (count)
						{
							case 0:
								this.server = field;
								break;
							case 1:
								this.userName = field;
								break;
							case 2:
								this.outboundRoute = field;
								break;
							case 3:
								// An unparsable or empty expiry becomes -1, the unset value.
								this.registrationExpiry = PhoneEngine.toInt(field, -1);
								break;
							case 4:
								this.proxy = field;
								break;
							case 5:
								this.realm = field;
								break;
							case 6:
								this.userAlias = PhoneEngine.unescapeSeparators(field);
								break;
							case 7:
								this.displayName = field;
								break;
							case 8:
								this.transport = this.phone.parseTransport(field, -1, false);
								break;
							case 9:
								// An empty field gives 1 with the [MAIN] prefix and 0 without it.
								// "true" and "false" give 1 and 0, and any other text is parsed as
								// a number that keeps the current value when parsing fails. A
								// non-empty field always overrides the prefix.
								if (field.length() <= 0)
								{
									if (flag)
									{
										this.isMain = 1;
									}
									else
									{
										this.isMain = 0;
										break;
									}
								}
								else if (field.equalsIgnoreCase("true"))
								{
									this.isMain = 1;
								}
								else if (field.equalsIgnoreCase("false"))
								{
									this.isMain = 0;
								}
								else
								{
									this.isMain = PhoneEngine.toInt(field, this.isMain);
								}
								break;
							case 10:
								// An unparsable flag keeps the current value rather than resetting
								// it.
								this.isFcm = PhoneEngine.toBool(field, this.isFcm);
								break;
							case 11:
								this.enabled = PhoneEngine.toBool(field, this.enabled);
								break;
						}
					}
					value = this.phone.substringAfter(value, ",", false);
					count++;
				}
			}
			// Anything up to and including a "[MAIN]" left inside the server text is removed
			// before the address is normalised.
			if (this.server.indexOf("[MAIN]") >= 0)
			{
				this.server = this.phone.substringAfter(this.server, "[MAIN]", false);
			}
			this.server = PhoneEngine.normalizeAddress(this.server);
			// Swaps a spaced alias or user for the other field when that one has no spaces.
			// Example: user 100 with alias "front desk" gives alias 100. User "front desk" with
			// alias 100 gives user 100. Running the alias check first means the second step never
			// restores a spaced value.
			if (this.userAlias.length() > 0 && this.userAlias.contains(" "))
			{
				if (this.userName.length() > 0 && !this.userName.contains(" "))
				{
					this.userAlias = this.userName;
				}
			}
			if (this.userName.length() > 0 && this.userName.contains(" "))
			{
				if (this.userAlias.length() > 0 && !this.userAlias.contains(" "))
				{
					this.userName = this.userAlias;
				}
			}
			if (!hasRequiredFields())
			{
				if (this.phone.logLevel >= 5)
				{
					this.phone.log(5, "WARNING, (account) invalid account string, length " + PhoneEngine.intToString(currentState.length()) + " (" + describe() + ")");
				}
				return false;
			}
			if (this.phone.logLevel >= 8)
			{
				this.phone.log(8, "EVENT, (account) loaded from string, length " + PhoneEngine.intToString(currentState.length()) + " (" + describe() + ")");
			}
			return true;
		}
		catch (Throwable e)
		{
			this.phone.logException(2, "(account) LoadFromString", e);
		}
		return false;
	}

	/**
	 * Compares user and alias, ignoring case, with locally known login names. Sources are the
	 * window's user and auth fields, then getUsername(true), or getUsername(false) when that is
	 * empty. The two settings are read only when none of the earlier sources was non-empty.
	 * situation counts the non-empty sources; if any existed and none matched, the answer is
	 * false. getUsername(false) is compared but not counted, so a mismatch there still falls
	 * through.
	 */
	private boolean matchesUserName(int globalOverride)
	{
		if (this.userName.length() <= 0 && this.userAlias.length() <= 0)
		{
			return false;
		}
		try
		{
			int situation = 0;
			if (this.phone.mainWindow != null)
			{
				String login = this.phone.mainWindow.userField.getText();
				if (login.length() > 0)
				{
					situation++;
					if (login.equalsIgnoreCase(this.userName))
					{
						return true;
					}
					if (login.equalsIgnoreCase(this.userAlias))
					{
						return true;
					}
				}
				String pass = this.phone.mainWindow.authNameField.getText();
				if (pass.length() > 0)
				{
					situation++;
					if (pass.equalsIgnoreCase(this.userName))
					{
						return true;
					}
					if (pass.equalsIgnoreCase(this.userAlias))
					{
						return true;
					}
				}
			}
			String login = this.phone.getUsername(true);
			if (login.length() > 0)
			{
				situation++;
				if (login.equalsIgnoreCase(this.userName))
				{
					return true;
				}
				if (login.equalsIgnoreCase(this.userAlias))
				{
					return true;
				}
			}
			else
			{
				String pass = this.phone.getUsername(false);
				if (pass.length() > 0)
				{
					if (pass.equalsIgnoreCase(this.userName))
					{
						return true;
					}
					if (pass.equalsIgnoreCase(this.userAlias))
					{
						return true;
					}
				}
			}
			if (situation <= 0)
			{
				login = this.phone.getSetting("sipusername");
				if (login.length() > 0)
				{
					situation++;
					if (login.equalsIgnoreCase(this.userName))
					{
						return true;
					}
					if (login.equalsIgnoreCase(this.userAlias))
					{
						return true;
					}
				}
				login = this.phone.getSetting("username");
				if (login.length() > 0)
				{
					situation++;
					if (login.equalsIgnoreCase(this.userName))
					{
						return true;
					}
					if (login.equalsIgnoreCase(this.userAlias))
					{
						return true;
					}
				}
			}
			if (situation > 0)
			{
				return false;
			}
			// With no username source at all, globalOverride decides: 0 accepts, a positive value
			// rejects, and a negative value defers to the single-account check below.
			if (globalOverride == 0)
			{
				return true;
			}
			if (globalOverride > 0)
			{
				return false;
			}
			if (this.phone.accountManager == null)
			{
				return false;
			}
			// with a single stored account, its first enabled entry must equal this one
			Accounts manager = this.phone.accountManager;
			boolean matched = false;
			if (manager.accounts != null && manager.accounts.size() == 1)
			{
				Iterator iterator = manager.accounts.iterator();
				while (iterator.hasNext())
				{
					Account stored = (Account) iterator.next();
					if (stored != null && stored.enabled)
					{
						matched = stored.sameAs(this, true);
						break;
					}
				}
			}
			if (!matched)
			{
				return false;
			}
			return true;
		}
		catch (Throwable e)
		{
			this.phone.logException(2, "(account) GlobalUserNameMatch", e);
		}
		return false;
	}

	/**
	 * An account without server or proxy matches only if it has a user or alias, config entry 8547
	 * is empty and matchesUserName(1) finds a matching local name. Otherwise server, then proxy,
	 * are checked with isKnownServer(false), and with globalOverride also with
	 * isKnownServer(true).
	 */
	private boolean matchesServer(boolean globalOverride)
	{
		try
		{
			if (this.server.length() <= 0 && this.proxy.length() <= 0)
			{
				if (this.userName.length() <= 0 && this.userAlias.length() <= 0)
				{
					return false;
				}
				// matchesUserName(1) returns false when no local name exists, so an account with
				// no host and no local login never matches here.
				if (this.phone.getConfigString(8547, false).length() <= 0)
				{
					if (matchesUserName(1))
					{
						return true;
					}
					return false;
				}
				return false;
			}
			if (this.server.length() > 0 && this.phone.isKnownServer(this.server, false))
			{
				return true;
			}
			if (this.proxy.length() > 0 && this.phone.isKnownServer(this.proxy, false))
			{
				return true;
			}
			if (!globalOverride)
			{
				return false;
			}
			if (this.server.length() > 0 && this.phone.isKnownServer(this.server, true))
			{
				return true;
			}
			if (this.proxy.length() > 0 && this.phone.isKnownServer(this.proxy, true))
			{
				return true;
			}
		}
		catch (Throwable e)
		{
			this.phone.logException(2, "(account) GlobalServerMatch", e);
		}
		return false;
	}

	/**
	 * Both public checks use the single-account rule for the username (-1) and differ only in
	 * whether the server check accepts isKnownServer(true).
	 */
	public final boolean matchesLocal()
	{
		if (!matchesUserName(-1))
		{
			return false;
		}
		if (!matchesServer(false))
		{
			return false;
		}
		return true;
	}

	public final boolean matchesGlobal()
	{
		if (!matchesUserName(-1))
		{
			return false;
		}
		if (!matchesServer(true))
		{
			return false;
		}
		return true;
	}

	/**
	 * Null-safe form of hasRequiredFields.
	 */
	public static boolean isValid(Account now)
	{
		if (now == null)
		{
			return false;
		}
		return now.hasRequiredFields();
	}

	/**
	 * Needs a user or alias. It also needs a server that isValidHost accepts, or, failing that, an
	 * acceptable config entry 8547. A valid proxy alone does not satisfy the host rule.
	 */
	public final boolean hasRequiredFields()
	{
		if (this.userName.length() <= 0 && this.userAlias.length() <= 0)
		{
			return false;
		}
		if (!PhoneEngine.isValidHost(this.server) && !PhoneEngine.isValidHost(this.phone.getConfigString(8547, false)))
		{
			return false;
		}
		return true;
	}

	/**
	 * Removes only the lowercase udp:, tcp: and tls: prefixes; other prefixes and any string
	 * shorter than 5 characters come back unchanged.
	 */
	private static String stripTransport(String str)
	{
		if (str == null || str.length() < 5)
		{
			return str;
		}
		if (str.startsWith("udp:") || str.startsWith("tcp:") || str.startsWith("tls:"))
		{
			return str.substring(4);
		}
		return str;
	}

	/**
	 * Ports below 6 (so -1 for none and 0), 5060 and 5061 always count as default. 80 counts only
	 * for transport 3 and 443 only for transport 4, or when transport is unset and the engine
	 * default is that transport. Example: port 80 with transport 1 gives false.
	 */
	final boolean isDefaultPort(int port)
	{
		if (port >= 6 && port != 5060 && port != 5061)
		{
			if (port == 80 && (this.transport == 3 || (this.transport < 0 && this.phone.defaultTransport == 3)))
			{
				return true;
			}
			if (port == 443 && (this.transport == 4 || (this.transport < 0 && this.phone.defaultTransport == 4)))
			{
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * Asymmetric: a default port1 matches any port2, but a default port2 does not excuse port1.
	 */
	private boolean portMatches(int port1, int port2)
	{
		if (port1 == port2)
		{
			return true;
		}
		return isDefaultPort(port1);
	}

	/**
	 * A null or empty address fails. An address with no port or a default port passes. Any other
	 * port must equal endpointPort and the host must match the push server.
	 */
	private boolean hostPortMatches(String hostAddress, int endpointPort)
	{
		if (hostAddress == null || hostAddress.length() <= 0)
		{
			return false;
		}
		int port = this.phone.getPort(hostAddress, -1, 0);
		if (isDefaultPort(port))
		{
			return true;
		}
		if (port == endpointPort)
		{
			if (hostMatches(hostAddress))
			{
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Matches the push server address ignoring case, or any host that is a case-sensitive prefix
	 * of it; an empty push address never matches.
	 */
	private static boolean hostMatches(String host)
	{
		if (host == null || host.length() <= 0 || PhoneEngine.pushServerAddress.length() <= 0)
		{
			return false;
		}
		if (host.equalsIgnoreCase(PhoneEngine.pushServerAddress) || PhoneEngine.pushServerAddress.startsWith(host))
		{
			return true;
		}
		return false;
	}

	/**
	 * Maps the endpoint's attemptCount to a tie-breaker: 1 gives 10, 0 gives 4, 3 gives 3, 2 gives
	 * 1, and any other count gives 2. A disabled account loses 1. The maximum of 10 stays far
	 * below 100, so it never moves a score into another tier of matchScore. getPriority orders the
	 * counts the same way.
	 */
	private int rankFor(Endpoint ep)
	{
		if (ep == null)
		{
			return 0;
		}
		int state;
		switch (ep.attemptCount)
		{
			case 0:
				state = 4;
				break;
			case 1:
				state = 10;
				break;
			case 2:
				state = 1;
				break;
			case 3:
				state = 3;
				break;
			default:
				state = 2;
				break;
		}
		if (!this.enabled)
		{
			return state - 1;
		}
		return state;
	}

	/**
	 * Returns 2 for a direct host match, 1 for a match after host normalization, 0 otherwise.
	 */
	private int matchHost(String host, Endpoint now)
	{
		// An empty host would equal every empty endpoint field, so it is rejected first.
		if (host.length() <= 0)
		{
			return 0;
		}
		if (host.equalsIgnoreCase(now.getContactHost()) || host.equalsIgnoreCase(now.serverAddress)
				|| host.equalsIgnoreCase(now.calledDomain)
				|| host.equalsIgnoreCase(now.remoteAddress)
				|| host.equalsIgnoreCase(now.remoteAddress + ":" + PhoneEngine.intToString(now.port))
				|| host.equalsIgnoreCase(now.calledPort)
				|| host.equalsIgnoreCase(now.remoteHost)
				|| host.equalsIgnoreCase(now.contactUri)
				|| host.equalsIgnoreCase(stripTransport(now.localAddress))
				|| host.equalsIgnoreCase(stripTransport(now.altAddress))
				|| host.equalsIgnoreCase(stripTransport(now.fromTag2)) || host.equalsIgnoreCase(now.serverHost)
				|| host.equalsIgnoreCase(now.calleeUri) || host.equalsIgnoreCase(now.getRemoteName())
				|| host.equalsIgnoreCase(now.getHost()))
		{
			return 2;
		}

		// The normalised pass runs only when no field matched directly; the
		// remoteAddress-with-port form is compared only in the direct pass.
		String resolved = this.phone.normalizeHost(host);
		if (resolved.equalsIgnoreCase(this.phone.normalizeHost(now.getContactHost()))
				|| resolved.equalsIgnoreCase(this.phone.normalizeHost(now.serverAddress))
				|| resolved.equalsIgnoreCase(this.phone.normalizeHost(now.calledDomain))
				|| resolved.equalsIgnoreCase(this.phone.normalizeHost(now.remoteAddress))
				|| resolved.equalsIgnoreCase(this.phone.normalizeHost(now.calledPort))
				|| resolved.equalsIgnoreCase(this.phone.normalizeHost(now.remoteHost))
				|| resolved.equalsIgnoreCase(this.phone.normalizeHost(now.contactUri))
				|| resolved.equalsIgnoreCase(this.phone.normalizeHost(stripTransport(now.localAddress)))
				|| resolved.equalsIgnoreCase(this.phone.normalizeHost(stripTransport(now.altAddress)))
				|| resolved.equalsIgnoreCase(this.phone.normalizeHost(stripTransport(now.fromTag2)))
				|| resolved.equalsIgnoreCase(this.phone.normalizeHost(now.serverHost))
				|| resolved.equalsIgnoreCase(this.phone.normalizeHost(now.calleeUri))
				|| resolved.equalsIgnoreCase(this.phone.normalizeHost(now.getRemoteName()))
				|| resolved.equalsIgnoreCase(this.phone.normalizeHost(now.getHost())))
		{
			return 1;
		}

		return 0;
	}

	/**
	 * Scores in hundreds tiers plus rankFor. 0 means no match. 100 comes from a user match with no
	 * server, or a weak user or host match. 200 is a user match whose case or port differs, and
	 * 300 an exact user, host and port match. A user match needs the account's user or alias
	 * equal, ignoring case, to one of the endpoint's names; an account with neither gets level 1.
	 */
	public final int matchScore(Endpoint now)
	{
		if (now == null)
		{
			return 0;
		}
		int userLevel = 0;
		String epUser = now.username;
		String epAlias = now.accountUser;
		String epAccount = now.accountName;
		// For direction 0 the username comes from getUsername(true), and accountUser is ignored
		// whenever either the username or the account name is present.
		if (now.direction == 0)
		{
			epUser = now.getUsername(true);
			if (epUser.length() > 0 || epAccount.length() > 0)
			{
				epAlias = "";
			}
		}
		if (this.userName.length() > 0
				&& (epAlias.equalsIgnoreCase(this.userName)
						|| epUser.equalsIgnoreCase(this.userName)
						|| epAccount.equalsIgnoreCase(this.userName)))
		{
			userLevel = 2;
		}
		else if (this.userAlias.length() > 0
				&& (epAlias.equalsIgnoreCase(this.userAlias)
						|| epUser.equalsIgnoreCase(this.userAlias)
						|| epAccount.equalsIgnoreCase(this.userAlias)))
		{
			userLevel = 2;
		}
		else if (this.userName.length() <= 0 && this.userAlias.length() <= 0)
		{
			userLevel = 1;
		}
		if (userLevel <= 0)
		{
			return 0;
		}
		// getServer is empty only when server, proxy and config 8422 are all empty; then only a
		// real user match scores, at 100 plus rank.
		if (getServer().length() <= 0)
		{
			if (userLevel >= 2)
			{
				return 100 + rankFor(now);
			}
			return 0;
		}
		// The server is matched first. A failed server match falls back to the proxy, and to
		// config 8422 when both are empty. A match reached this way is capped at level 1.
		int hostLevel = matchHost(this.server, now);
		if (hostLevel <= 0)
		{
			hostLevel = matchHost(this.proxy, now);
			if (hostLevel <= 0 && this.server.length() <= 0 && this.proxy.length() <= 0)
			{
				hostLevel = matchHost(this.phone.getConfig(8422), now);
			}
			if (hostLevel <= 0)
			{
				return 0;
			}
			if (hostLevel > 1)
			{
				hostLevel = 1;
			}
		}
		// A case-insensitive user match plus a host match is first raised to 3. It is dropped back
		// to 2 when the exact-case comparison fails: userName against alias and user, or an
		// alias-only account against the account name.
		if (userLevel == 2 && hostLevel > 0)
		{
			userLevel = 3;
			if (this.userName.length() > 0 && !epAlias.equals(this.userName) && !epUser.equals(this.userName))
			{
				userLevel = 2;
			}
			else if (this.userName.length() <= 0 && this.userAlias.length() > 0 && !epAccount.equals(this.userAlias))
			{
				userLevel = 2;
			}
			if (userLevel == 3)
			{
				// The account port starts at 5060. It is taken from the server unless the server
				// is the push host, then overridden from the proxy under the same rule.
				int accountPort = 5060;
				if (!hostMatches(this.server))
				{
					accountPort = this.phone.getPort(this.server, accountPort, 0);
				}
				if (!hostMatches(this.proxy))
				{
					accountPort = this.phone.getPort(this.proxy, accountPort, 0);
				}
				// For a default account port, every endpoint address must have a default port or
				// equal the push server's port on the push host. The push port is used only when
				// accountKind is positive, else -1. Example: contact port 5070 with accountKind 0
				// fails portMatches(5070, -1), giving 200 plus rank.
				if (isDefaultPort(accountPort))
				{
					int endpointPort = -1;
					if (now.accountKind > 0)
					{
						endpointPort = this.phone.getPort(PhoneEngine.pushServerAddress, -1, 0);
					}
					if (portMatches(now.getContactPort(), endpointPort)
							&& portMatches(now.serverPort2, endpointPort)
							&& hostPortMatches(now.serverAddress, endpointPort)
							&& hostPortMatches(now.calledDomain, endpointPort)
							&& hostPortMatches(now.contactUri, endpointPort)
							&& hostPortMatches(stripTransport(now.localAddress), endpointPort)
							&& hostPortMatches(stripTransport(now.altAddress), endpointPort)
							&& hostPortMatches(stripTransport(now.fromTag2), endpointPort)
							&& hostPortMatches(now.serverHost, endpointPort)
							&& hostPortMatches(now.calleeUri, endpointPort)
							&& hostPortMatches(now.getHost(), endpointPort))
					{
						return 300 + rankFor(now);
					}
					return 200 + rankFor(now);
				}
				// A non-default account port needs only one endpoint port equal to it for 300.
				if (accountPort == now.getContactPort() || accountPort == now.port
						|| accountPort == now.serverPort2 || accountPort == now.defaultPort
						|| accountPort == this.phone.getPort(now.serverAddress, -1, 0)
						|| accountPort == this.phone.getPort(now.calledDomain, -1, 0)
						|| accountPort == this.phone.getPort(now.contactUri, -1, 0)
						|| accountPort == this.phone.getPort(stripTransport(now.localAddress), -1, 0)
						|| accountPort == this.phone.getPort(stripTransport(now.altAddress), -1, 0)
						|| accountPort == this.phone.getPort(stripTransport(now.fromTag2), -1, 0)
						|| accountPort == this.phone.getPort(now.serverHost, -1, 0)
						|| accountPort == this.phone.getPort(now.calleeUri, -1, 0)
						|| accountPort == this.phone.getPort(now.getHost(), -1, 0))
				{
					return 300 + rankFor(now);
				}
				return 200 + rankFor(now);
			}
		}
		// Reached only by level 1 or a demoted level 2; the lower of user and host level is the
		// tier. Example: demoted user level 2 with a proxy match (host level 1) gives 100 plus
		// rank.
		if (hostLevel < userLevel)
		{
			userLevel = hostLevel;
		}
		return (userLevel * 100) + rankFor(now);
	}

	/**
	 * Reports a difference only for fields that are set in the other account, so an empty or unset
	 * value in other never counts. The credential and alias compare case-sensitively and the rest
	 * ignoring case. A null argument gives false.
	 */
	public final boolean differsFrom(Account now)
	{
		if (now == null)
		{
			return false;
		}
		if (now.outboundRoute.length() > 0 && !now.outboundRoute.equals(this.outboundRoute))
		{
			return true;
		}
		if (now.getUserAlias().length() > 0 && !now.getUserAlias().equals(getUserAlias()))
		{
			return true;
		}
		if (now.getUser().length() > 0 && !now.getUser().equalsIgnoreCase(getUser()))
		{
			return true;
		}
		if (now.getServer().length() > 0 && !now.getServer().equalsIgnoreCase(getServer()))
		{
			return true;
		}
		if (now.proxy.length() > 0 && !now.proxy.equalsIgnoreCase(this.proxy))
		{
			return true;
		}
		if (now.realm.length() > 0 && !now.realm.equalsIgnoreCase(this.realm))
		{
			return true;
		}
		if (now.transport >= 0 && now.transport != this.transport)
		{
			return true;
		}
		if (now.registrationExpiry > 0 && now.registrationExpiry != this.registrationExpiry)
		{
			return true;
		}
		return false;
	}

	/**
	 * Strict equality. User, alias, display name, credential and realm must match exactly, and
	 * server and proxy ignoring case. With normalizeDns, differing hosts are still accepted when
	 * this host passes checkHost(3, 1), the other does not, and both give the same getDomain.
	 * Transport or expiry may differ only if both are at or below 0, and isFcm and enabled must
	 * match. isMain and originGlobal are not compared.
	 */
	public final boolean sameAs(Account local, boolean normalizeDns)
	{
		if (local == null)
		{
			return false;
		}
		if (this == local)
		{
			return true;
		}

		if (!this.userName.equals(local.userName))
		{
			return false;
		}
		if (!this.userAlias.equals(local.userAlias))
		{
			return false;
		}
		if (!this.displayName.equals(local.displayName))
		{
			return false;
		}
		if (!this.outboundRoute.equals(local.outboundRoute))
		{
			return false;
		}

		if (!this.server.equalsIgnoreCase(local.server))
		{
			if (!normalizeDns || !this.phone.checkHost(this.server, 3, 1) || this.phone.checkHost(local.server, 3, 1)
					|| !this.phone.getDomain(this.server, 0).equalsIgnoreCase(this.phone.getDomain(local.server, 0)))
			{
				return false;
			}
		}
		if (!this.proxy.equalsIgnoreCase(local.proxy))
		{
			if (!normalizeDns || !this.phone.checkHost(this.proxy, 3, 1) || this.phone.checkHost(local.proxy, 3, 1)
					|| !this.phone.getDomain(this.proxy, 0).equalsIgnoreCase(this.phone.getDomain(local.proxy, 0)))
			{
				return false;
			}
		}
		if (!this.realm.equals(local.realm))
		{
			return false;
		}

		if (this.transport != local.transport)
		{
			if (this.transport > 0 || local.transport > 0)
			{
				return false;
			}
		}
		if (this.registrationExpiry != local.registrationExpiry)
		{
			if (this.registrationExpiry > 0 || local.registrationExpiry > 0)
			{
				return false;
			}
		}
		if (this.isFcm != local.isFcm)
		{
			return false;
		}
		if (this.enabled != local.enabled)
		{
			return false;
		}
		return true;
	}

	/**
	 * Two set aliases that differ always reject, even with equal user names. Otherwise a user or
	 * alias match gives level 2, and two accounts with no user or alias give 1. With no hosts on
	 * either side, only level 2 matches. Otherwise the domains of getServer must agree and the
	 * ports must be equal or both default.
	 */
	public final boolean sameEndpoint(Account local)
	{
		if (local == null)
		{
			return false;
		}
		if (this == local)
		{
			return true;
		}
		if (this.isFcm != local.isFcm)
		{
			return false;
		}
		int userLevel = 0;
		if (local.userAlias.length() > 0 && this.userAlias.length() > 0 && !local.userAlias.equals(this.userAlias))
		{
			userLevel = 0;
		}
		else if (local.userName.length() > 0
				&& (this.userName.equalsIgnoreCase(local.userName)
						|| this.userAlias.equalsIgnoreCase(local.userName)))
		{
			userLevel = 2;
		}
		else if (local.userAlias.length() > 0
				&& (this.userName.equalsIgnoreCase(local.userAlias)
						|| this.userAlias.equals(local.userAlias)))
		{
			userLevel = 2;
		}
		else if (local.userName.length() <= 0 && local.userAlias.length() <= 0
				&& this.userName.length() <= 0 && this.userAlias.length() <= 0)
		{
			userLevel = 1;
		}
		if (userLevel <= 0)
		{
			return false;
		}
		if (local.server.length() <= 0 && local.proxy.length() <= 0
				&& this.server.length() <= 0 && this.proxy.length() <= 0)
		{
			if (userLevel >= 2)
			{
				return true;
			}
			return false;
		}
		if (!this.phone.getDomain(getServer(), 0).equalsIgnoreCase(this.phone.getDomain(local.getServer(), 0)))
		{
			return false;
		}
		// getPort runs on the server with 5060 as default, then on the proxy with that result as
		// default, for each side.
		int port = this.phone.getPort(this.server, 5060, 0);
		port = this.phone.getPort(this.proxy, port, 0);
		int localPort = this.phone.getPort(local.server, 5060, 0);
		localPort = this.phone.getPort(local.proxy, localPort, 0);
		if (port == localPort)
		{
			return true;
		}
		if (isDefaultPort(port) && isDefaultPort(localPort))
		{
			return true;
		}
		return false;
	}

	/**
	 * Looser than sameEndpoint: level 1 also applies when only one side lacks a user and alias. A
	 * level-1 match still needs both getServer values non-empty. An empty server on either side is
	 * replaced by config entry 8428 before the domains are compared.
	 */
	public final boolean sameDomain(Account local)
	{
		if (local == null)
		{
			return false;
		}
		if (this == local)
		{
			return true;
		}
		int userLevel = 0;
		if (local.userAlias.length() > 0 && this.userAlias.length() > 0 && !local.userAlias.equals(this.userAlias))
		{
			userLevel = 0;
		}
		else if (local.userName.length() > 0
				&& (this.userName.equalsIgnoreCase(local.userName)
						|| this.userAlias.equalsIgnoreCase(local.userName)))
		{
			userLevel = 2;
		}
		else if (local.userAlias.length() > 0
				&& (this.userName.equalsIgnoreCase(local.userAlias)
						|| this.userAlias.equals(local.userAlias)))
		{
			userLevel = 2;
		}
		else if ((local.userName.length() <= 0 && local.userAlias.length() <= 0)
				|| (this.userName.length() <= 0 && this.userAlias.length() <= 0))
		{
			userLevel = 1;
		}
		if (userLevel <= 0)
		{
			return false;
		}
		if (userLevel >= 2 || (local.getServer().length() > 0 && getServer().length() > 0))
		{
			String domain = getServer();
			if (domain.length() <= 0)
			{
				domain = this.phone.getConfigString(8428, true);
			}
			String localDomain = local.getServer();
			if (localDomain.length() <= 0)
			{
				localDomain = this.phone.getConfigString(8428, true);
			}
			if (this.phone.getDomain(domain, 0).equalsIgnoreCase(this.phone.getDomain(localDomain, 0)))
			{
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Widens with userLevel. At 0 only the exact server or proxy equals user; 1 also compares
	 * getDomain results. 2 further accepts, for an invalid domain, a valid converted form that
	 * equals the converted server or proxy domain.
	 */
	private boolean matchesIdentity(int userLevel, String user)
	{
		if (user == null || user.length() <= 0)
		{
			return false;
		}
		if (this.server.length() > 0 && this.server.equalsIgnoreCase(user))
		{
			return true;
		}
		if (this.proxy.length() > 0 && this.proxy.equalsIgnoreCase(user))
		{
			return true;
		}
		if (userLevel <= 0)
		{
			return false;
		}
		String domain = this.phone.getDomain(user, 0);
		if (domain.length() <= 0)
		{
			return false;
		}
		if (this.server.length() > 0 && this.phone.getDomain(this.server, 0).equalsIgnoreCase(domain))
		{
			return true;
		}
		if (this.proxy.length() > 0 && this.phone.getDomain(this.proxy, 0).equalsIgnoreCase(domain))
		{
			return true;
		}
		if (userLevel < 2)
		{
			return false;
		}
		if (!this.phone.isValidDomain(domain))
		{
			String tail = this.phone.convertHost(domain, 84442, true);
			if (this.phone.isValidDomain(tail))
			{
				if (this.server.length() > 0 && this.phone.convertHost(this.phone.getDomain(this.server, 0), 84441, true).equalsIgnoreCase(tail))
				{
					return true;
				}
				if (this.proxy.length() > 0 && this.phone.convertHost(this.phone.getDomain(this.proxy, 0), 84441, true).equalsIgnoreCase(tail))
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * All-empty criteria reject. A username must match user or alias exactly, or, with a positive
	 * userLevel, user, alias or display name ignoring case. Then the server text or, failing that,
	 * a different display name must pass matchesIdentity. Each empty criterion is skipped.
	 */
	public final boolean matchesAny(int userLevel, String matchUsername, String matchServer, String matchDisplayName)
	{
		if (matchUsername == null)
		{
			matchUsername = "";
		}
		if (matchServer == null)
		{
			matchServer = "";
		}
		if (matchDisplayName == null)
		{
			matchDisplayName = "";
		}
		if (matchUsername.length() <= 0 && matchServer.length() <= 0 && matchDisplayName.length() <= 0)
		{
			return false;
		}
		if (matchUsername.length() > 0)
		{
			boolean ok = false;
			if (matchUsername != null && matchUsername.length() > 0)
			{
				if (this.userName.equals(matchUsername))
				{
					ok = true;
				}
				else if (this.userAlias.equals(matchUsername))
				{
					ok = true;
				}
				else if (userLevel > 0)
				{
					if (this.userName.equalsIgnoreCase(matchUsername))
					{
						ok = true;
					}
					else if (this.userAlias.equalsIgnoreCase(matchUsername))
					{
						ok = true;
					}
					else if (this.displayName.equalsIgnoreCase(matchUsername))
					{
						ok = true;
					}
				}
			}
			if (!ok)
			{
				return false;
			}
		}
		if (matchServer.length() > 0 || matchDisplayName.length() > 0)
		{
			boolean ok = false;
			if (matchServer.length() > 0)
			{
				ok = matchesIdentity(userLevel, matchServer);
			}
			if (!ok && matchDisplayName.length() > 0 && !matchDisplayName.equalsIgnoreCase(matchServer))
			{
				ok = matchesIdentity(userLevel, matchDisplayName);
			}
			if (!ok)
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Prefers userName and falls back to the alias; getUserAlias is the reverse.
	 */
	public final String getUser()
	{
		if (this.userName.length() > 0)
		{
			return this.userName;
		}
		return this.userAlias;
	}

	private String getUserAlias()
	{
		if (this.userAlias.length() > 0)
		{
			return this.userAlias;
		}
		return this.userName;
	}

	/**
	 * Falls back from server to proxy to config entry 8422, so callers can see a host that is not
	 * stored in this account.
	 */
	public final String getServer()
	{
		if (this.server.length() > 0)
		{
			return this.server;
		}
		if (this.proxy.length() > 0)
		{
			return this.proxy;
		}
		return this.phone.getConfig(8422);
	}

	/**
	 * Fills empty fields from the other account.
	 */
	public final boolean mergeFrom(Account other)
	{
		// Strings are filled only where empty, transport only while unset, and expiry only while
		// at or below 0. isMain is taken when other's is positive, or when ours is unknown and
		// other's is known: this 1 with other 0 stays 1, this -1 with other 0 becomes 0. isFcm and
		// originGlobal are always taken; enabled can only turn on. Returns true for any non-null
		// argument.
		if (other == null)
		{
			return false;
		}

		if (this.userName.length() <= 0 && other.userName.length() > 0)
		{
			this.userName = other.userName;
		}
		if (this.userAlias.length() <= 0 && other.userAlias.length() > 0)
		{
			this.userAlias = other.userAlias;
		}
		if (this.displayName.length() <= 0 && other.displayName.length() > 0)
		{
			this.displayName = other.displayName;
		}
		if (this.outboundRoute.length() <= 0 && other.outboundRoute.length() > 0)
		{
			this.outboundRoute = other.outboundRoute;
		}

		if (this.server.length() <= 0 && other.server.length() > 0)
		{
			this.server = other.server;
		}
		if (this.proxy.length() <= 0 && other.proxy.length() > 0)
		{
			this.proxy = other.proxy;
		}
		if (this.realm.length() <= 0 && other.realm.length() > 0)
		{
			this.realm = other.realm;
		}

		if (this.transport < 0 && other.transport >= 0)
		{
			this.transport = other.transport;
		}

		if (this.registrationExpiry <= 0 && other.registrationExpiry > 0)
		{
			this.registrationExpiry = other.registrationExpiry;
		}

		if (other.isMain > 0 || (this.isMain < 0 && other.isMain >= 0))
		{
			this.isMain = other.isMain;
		}
		this.isFcm = other.isFcm;

		if (other.enabled)
		{
			this.enabled = other.enabled;
		}
		this.originGlobal = other.originGlobal;

		return true;
	}

	/**
	 * Passing 0 forces the non-push path whatever isFcm is; toEndpoint(null, …) creates the
	 * endpoint and adds it to the main thread's list before register runs.
	 */
	public final boolean register()
	{
		try
		{
			Endpoint newep = toEndpoint(null, 0);
			if (newep == null)
			{
				return false;
			}
			String regMode = "acc";
			if (this.isMain <= 0)
			{
				regMode = regMode + " secondary";
			}
			return newep.register(regMode);
		}
		catch (Throwable e)
		{
			this.phone.logException(2, "(account) Register", e);
		}
		return false;
	}

	/**
	 * Copies this account into the given endpoint, creating and registering a new one when null.
	 * A negative isFcmOverride uses the account's own isFcm flag.
	 */
	public final Endpoint toEndpoint(Endpoint now, int isFcmOverride)
	{
		try
		{
			// Without an endpoint to fill, a new one needs the main thread, so the method gives up
			// when there is none.
			if (now == null && this.phone.mainThread == null)
			{
				return null;
			}
			boolean useFcm = false;
			// 0 forces a normal registration, a positive value forces push, and a negative one
			// defers to isFcm.
			if (isFcmOverride >= 0)
			{
				if (isFcmOverride > 0)
				{
					useFcm = true;
				}
			}
			else if (this.isFcm)
			{
				useFcm = true;
			}
			if (this.phone.eventLogLevel >= 3)
			{
				String str = "";
				if (useFcm)
				{
					str = "fcm ";
				}
				String str2 = "";
				if (this.isMain > 0)
				{
					str2 = str + "main ";
				}
				else
				{
					str2 = str + "secondary ";
				}
				this.phone.log(3, "EVENT, (account) register " + str2 + describe());
			}

			String service;
			// In these locals displayName holds the alias, name holds the display name and
			// username holds outboundRoute.
			String authUser = this.userName;
			String displayName = this.userAlias;
			String name = this.displayName;
			String username = this.outboundRoute;
			service = this.server;
			String proxy = this.proxy;
			String realm = this.realm;
			int transport = this.transport;
			long interval = this.registrationExpiry;

			// The alias stands in for an empty user, and the user for an empty display name.
			if (authUser.length() <= 0)
			{
				authUser = displayName;
			}
			if (name.length() <= 0)
			{
				name = authUser;
			}

			// An invalid server is replaced in turn by the endpoint's server address or host, the
			// main window's server, and config entry 8422.
			if (!PhoneEngine.isValidHost(service) && now != null)
			{
				if (now.serverAddress.length() > 0)
				{
					service = now.serverAddress;
				}
				else
				{
					service = now.getHost();
				}
			}
			if (!PhoneEngine.isValidHost(service) && this.phone.mainWindow != null)
			{
				service = this.phone.mainWindow.getServer();
			}
			if (!PhoneEngine.isValidHost(service))
			{
				service = this.phone.getConfig(8422);
			}
			if (transport < 0 && now != null)
			{
				transport = now.transportType;
			}
			// An unset transport takes the endpoint's. If still unset, port 5061 selects transport
			// 2, but only at feature level 40 or above.
			if (transport < 0 && this.phone.getPort(service, -1, 0) == 5061 && PhoneEngine.featureLevel >= 40)
			{
				transport = 2;
			}

			// Transports 2 and 4 need feature level 40. Below it the endpoint's transport is used,
			// or -1 if that is the same, and a warning is shown.
			if (transport == 2 && PhoneEngine.featureLevel < 40)
			{
				if (now != null)
				{
					transport = now.transportType;
				}
				if (transport == 2)
				{
					transport = -1;
				}
				this.phone.showWarning("WARNING, TLS " + this.phone.unsupportedNote);
			}
			else if (transport == 4 && PhoneEngine.featureLevel < 40)
			{
				if (now != null)
				{
					transport = now.transportType;
				}
				if (transport == 4)
				{
					transport = -1;
				}
				this.phone.showWarning("WARNING, WSS " + this.phone.unsupportedNote);
			}
			// The connection mode is set to 2 only while still unset and only for a non-zero
			// transport outside the push path.
			if (this.phone.connectionMode < 0 && transport > 0 && !useFcm)
			{
				this.phone.connectionMode = 2;
			}

			// Keeps the resolved server before push replaces service; the push path stores it as
			// localAddress.
			String regAddress = service;
			if (useFcm)
			{
				service = PhoneEngine.pushServerAddress;
				if (interval < 3600)
				{
					interval = 3600;
				}
			}
			// An expiry below 10 falls back to the endpoint's interval, then to 3600. A main
			// non-push account reports this through onInvalidExpiry first.
			if (interval < 10)
			{
				if (now != null)
				{
					interval = now.registerInterval;
				}
				if (interval < 10)
				{
					if (this.isMain > 0 && !useFcm)
					{
						this.phone.onInvalidExpiry(true, false);
					}
					interval = 3600;
				}
			}

			// 1 marks a main non-push account and 2 anything else; the push path resets it below
			// by isMain alone.
			int accountKind = 2;
			if (!useFcm && this.isMain > 0)
			{
				accountKind = 1;
			}

			boolean newEp = false;
			if (now == null)
			{
				newEp = true;
				now = new Endpoint(4, this.phone.mainWindow, this.phone.mainThread, service, authUser, username, accountKind);
			}
			if (service.length() > 0)
			{
				now.setServerAddress(service);
			}
			if (displayName.length() > 0)
			{
				now.accountName = displayName;
			}
			if (this.userName.length() > 0)
			{
				now.username = this.userName;
			}
			// userName, when set, overrides the accountName just taken from the alias.
			if (this.userName.length() > 0)
			{
				now.accountName = this.userName;
			}
			if (name.length() > 0)
			{
				now.displayName = name;
			}
			if (username.length() > 0)
			{
				now.password = username;
			}

			if (username.length() > 0)
			{
				now.authPassword = username;
			}

			if (realm.length() > 0)
			{
				now.callId5 = realm;
			}

			String proxy2 = PhoneEngine.normalizeAddress(proxy);
			// A normalised proxy longer than 2 characters sets the endpoint's port and remote
			// address, except on the push path, which stores it in altAddress instead.
			if (proxy2.length() > 2 && !useFcm)
			{
				now.port = this.phone.parsePort(proxy2);
				now.remoteAddress = this.phone.convertHost(this.phone.normalizeHost(proxy2), 711147, true);
			}

			if (this.isMain > 0 && !useFcm)
			{
				now.anonymous = false;
			}
			else
			{
				now.anonymous = true;
			}

			// An endpoint already holding an interval of 10 or more keeps it.
			if (now == null || now.registerInterval < 10)
			{
				now.registerInterval = interval;
			}
			if (transport >= 0)
			{
				now.transportType = transport;
			}

			// Push registrations are always anonymous and go to the push server with transportType
			// 0. The real target travels in altAddress (proxy), localAddress (server) and fromTag2
			// (config 87157 for a main account passing matchesGlobal, "null" for a secondary one).
			if (useFcm)
			{
				now.anonymous = true;
				now.altAddress = proxy2;
				now.localAddress = regAddress;

				if (this.isMain > 0 && matchesGlobal())
				{
					if (now.localAddress.equalsIgnoreCase(this.phone.normalizeHost(this.phone.getConfigString(87157, true))))
					{
						now.localAddress = this.phone.getConfigRaw(87157);
					}
					now.fromTag2 = this.phone.getConfig(87157);
				}
				else if (this.isMain <= 0)
				{
					now.fromTag2 = "null";
				}

				// The transport name in lower case plus ':' is prefixed to the first of
				// altAddress, fromTag2 (unless "null") or localAddress that is non-empty, matching
				// what stripTransport later removes.
				if (transport == 0 || transport == 1 || transport == 2 || transport == 3 || transport == 4)
				{
					if (now.altAddress.length() > 0)
					{
						now.altAddress = PhoneEngine.transportName(transport).toLowerCase() + ":" + now.altAddress;
					}
					else if (now.fromTag2.length() > 0 && !now.fromTag2.equalsIgnoreCase("null"))
					{
						now.fromTag2 = PhoneEngine.transportName(transport).toLowerCase() + ":" + now.fromTag2;
					}
					else if (now.localAddress.length() > 0)
					{
						now.localAddress = PhoneEngine.transportName(transport).toLowerCase() + ":" + now.localAddress;
					}
				}
				now.transportType = 0;
				if (this.isMain > 0)
				{
					now.accountKind = 1;
				}
				else
				{
					now.accountKind = 2;
				}
			}

			// Only endpoints created here are added to the list; a passed-in endpoint is not added
			// again.
			if (newEp)
			{
				this.phone.mainThread.AddToEpList(now);
			}
		}
		catch (Throwable e)
		{
			this.phone.logException(2, "(account) SetToEp", e);
		}
		// Returns the endpoint even after an exception, possibly only partly filled, or null if
		// creation failed.
		return now;
	}

	public final boolean loadFromEp(Endpoint now)
	{
		if (now == null)
		{
			return false;
		}
		try
		{
			// Reverses toEndpoint: positive accountKind sets isFcm, anonymous marks a secondary
			// account, and username falls back to accountUser. The credential comes from password
			// or authPassword, and the proxy is rebuilt from the contact host and port.
			if (now.accountKind > 0)
			{
				this.isFcm = true;
			}
			else
			{
				this.isFcm = false;
			}
			if (now.anonymous)
			{
				this.isMain = 0;
			}
			else
			{
				this.isMain = 1;
			}
			this.userAlias = now.accountName;
			if (now.username.length() > 0)
			{
				this.userName = now.username;
			}
			else
			{
				this.userName = now.accountUser;
			}
			this.displayName = now.displayName;
			if (now.password.length() > 0)
			{
				this.outboundRoute = now.password;
			}
			else
			{
				this.outboundRoute = now.authPassword;
			}

			if (now.serverAddress.length() > 0)
			{
				this.server = now.serverAddress;
			}
			else
			{
				this.server = now.getHost();
			}

			this.proxy = this.phone.joinHostPort(now.getContactHost(), now.getContactPort());

			this.realm = now.callId5;
			this.transport = now.transportType;
			this.registrationExpiry = now.registerInterval;
			if (!hasRequiredFields())
			{
				if (this.phone.logLevel >= 5)
				{
					this.phone.log(5, "WARNING, (account) invalid account load from ep");
				}
				return false;
			}
			// enabled is set only after validation succeeds; on failure it keeps its previous
			// value.
			this.enabled = true;
			return true;
		}
		catch (Throwable e)
		{
			this.phone.logException(2, "(account) LoadFromEp", e);
		}
		return false;
	}

	/**
	 * A disabled account scores 0. Otherwise the base is 1, plus 3 for a user, 1 more for a
	 * credential (only with a user), 2 for a server or proxy, and 1 for main or originGlobal. The
	 * maximum of 8 keeps it below the tens step used in getPriority.
	 */
	private int featureScore()
	{
		int result = 0;
		if (!this.enabled)
		{
			return 0;
		}
		result++;
		if (getUser().length() > 0)
		{
			result += 3;
			if (this.outboundRoute.length() > 0)
			{
				result++;
			}
		}
		String srv = this.server.length() > 0 ? this.server : this.proxy;
		if (srv.length() > 0)
		{
			result += 2;
		}
		if (this.isMain > 0 || this.originGlobal)
		{
			result++;
		}
		return result;
	}

	/**
	 * The tens digit comes from the best registered endpoint: none gives 10, and attempt counts 1,
	 * 0, 3, other and 2 give 50, 40, 30, 20 and 0. Example: count 1 for an enabled main account
	 * with user, credential and server gives 50 + 8 = 58.
	 */
	public final int getPriority()
	{
		Endpoint found = findRegisteredEp(-1);
		if (found == null)
		{
			return 10 + featureScore();
		}
		switch (found.attemptCount)
		{
			case 0:
				return 40 + featureScore();
			case 1:
				return 50 + featureScore();
			case 2:
				return 0 + featureScore();
			case 3:
				return 30 + featureScore();
			default:
				return 20 + featureScore();
		}
	}

	/**
	 * Returns the best matching registration endpoint; a negative checkFcm uses the account's own isFcm flag.
	 */
	public final Endpoint findRegisteredEp(int checkFcm)
	{
		Endpoint result = null;
		try
		{
			if (this.phone.mainThread != null && this.phone.mainThread.eplist != null)
			{
				// Only endpoints of type 4 with direction 1 are scored. Push mode keeps those with
				// positive accountKind, normal mode the rest.
				boolean flag = false;
				int i;
				if (checkFcm >= 0)
				{
					flag = checkFcm > 0;
				}
				else
				{
					flag = this.isFcm;
				}
				int num1 = 0;
				Iterator iterator = this.phone.mainThread.eplist.iterator();
				while (iterator.hasNext())
				{
					Endpoint ep = (Endpoint) iterator.next();
					if (ep != null && ep.endpointType == 4)
					{
						if (ep.direction == 1 && (!flag || ep.accountKind > 0) && (flag || ep.accountKind <= 0))
						{
							// The strict comparison keeps the first endpoint of the highest score,
							// and a score of 0 never selects anything.
							if ((i = this.matchScore(ep)) > num1)
							{
								num1 = i;
								result = ep;
							}
						}
					}
				}
			}
		}
		catch (Throwable e)
		{
			this.phone.logException(2, "(account) GetRegisterEpB", e);
		}
		return result;
	}

	/** Exact match: sameAs without host-name normalisation. */
	public final boolean sameAs(Account local)
	{
		return sameAs(local, false);
	}

	/** Takes over every stored field of other. */
	public final void copyFrom(Account other)
	{
		this.userName = other.userName;
		this.userAlias = other.userAlias;
		this.displayName = other.displayName;
		this.outboundRoute = other.outboundRoute;
		this.server = other.server;
		this.proxy = other.proxy;
		this.realm = other.realm;
		this.transport = other.transport;
		this.registrationExpiry = other.registrationExpiry;
		this.originGlobal = other.originGlobal;
		this.isMain = other.isMain;
		this.isFcm = other.isFcm;
		this.enabled = other.enabled;
	}
}
