/*
 * Applies a fixed policy: at least 7 characters, three of four character classes, no name or uid
 * inside the password, not made only of dictionary words, and no second change on one day unless a
 * change is required. Dictionaries load once at construction from the .dic files of a
 * working-directory folder named dictionary, and every trivial-word check reuses them.
 */
package com.lanbelor.user.password.quality.custom;

import com.lanbelor.ldap.connection.control.password.exception.InsufficientPasswordQualityException;
import com.lanbelor.ldap.connection.control.password.exception.PasswordToShortException;
import com.lanbelor.user.dataobject.SpiritUser;
import com.lanbelor.user.password.quality.AbstractPasswordQuality;
import com.swabunga.spell.engine.Configuration;
import com.swabunga.spell.engine.SpellDictionaryHashMap;
import com.swabunga.spell.event.AbstractWordTokenizer;
import com.swabunga.spell.event.SpellCheckEvent;
import com.swabunga.spell.event.SpellCheckListener;
import com.swabunga.spell.event.SpellChecker;
import com.swabunga.spell.event.WordTokenizer;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Date;

public class EGPPasswordQuality extends AbstractPasswordQuality {
	
	private SpellDictionaryHashMap dictionaryMap = null;
	
	/**
	 * A load failure is printed and swallowed, leaving whatever dictionaries were added before it.
	 */
	public EGPPasswordQuality() {
		try {
			this.initDictionary();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void initDictionary() throws IOException {

		/**
		 * Get all files from location and add these as dictionary
		 */
		String[] dicFiles = (new File("dictionary")).list(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				if (name.endsWith(".dic"))
					return true;
				return false;
			}
		});

		dictionaryMap = new SpellDictionaryHashMap();
		// File.list returns null when the folder is missing, which leaves the map empty instead of
		// failing.
		if (dicFiles == null)
			return;
		for (int i = 0; i < dicFiles.length; i++) {
			dictionaryMap.addDictionary(new File("dictionary"
					+ File.separator + dicFiles[i]));
		}
	}
	
	@Override
	public boolean validatePassword(SpiritUser user, String password)
			throws InsufficientPasswordQualityException {
		
		// The first failing check throws, so a 5-character password always reports length; a null
		// user skips only the name and same-day checks.
		validateLength(password);
		validateCharacters(password);
		validateName(user, password);
		validateTrivial(password);
		validateChangedToday(user);
		
		return true;
	}

	private void validateLength(String password) throws InsufficientPasswordQualityException {
		if (password.length() < 7)
			throw new PasswordToShortException("The password has not the minimum lenght of '" + 7 + "' characters!");
	}
	
	private void validateCharacters(String password) throws InsufficientPasswordQualityException {
		// Each character class that is present keeps its point, and a score below three throws.
		// Lower case plus digits scores 2 and fails; adding one upper-case letter scores 3 and
		// passes.
		int variation = 4;
		if (countUpperCase(password) < 1)
			variation--;
		if (countLowerCase(password) < 1)
			variation--;
		if (countDigits(password) < 1)
			variation--;
		if (countSpecialCharacters(password) < 1)
			variation--;
		if (variation < 3)
			throw new InsufficientPasswordQualityException("Insufficient Character Quality");
	}
	
	private void validateName(SpiritUser user, String password) throws InsufficientPasswordQualityException {
		if (user == null)
			return;
		// After special characters are removed, each cn, sn, givenName and uid value is matched as
		// a case-insensitive substring, so uid "jdoe" rejects "xJDoe77z".
		password = removeSpecialCharacter(password);
		String [] cn = user.getCN();
		String [] sn = user.getSN();
		String [] gn = user.getGivenName();
		String [] uid = user.getUid();
		for (int i = 0; i < cn.length; i++) {
			if (password.toLowerCase().contains(cn[i].toLowerCase()))
				throw new InsufficientPasswordQualityException("Password contains CommonName!");
		}
		for (int i = 0; i < sn.length; i++) {
			if (password.toLowerCase().contains(sn[i].toLowerCase()))
				throw new InsufficientPasswordQualityException("Password contains Surname!");
		}
		for (int i = 0; i < gn.length; i++) {
			if (password.toLowerCase().contains(gn[i].toLowerCase()))
				throw new InsufficientPasswordQualityException("Password contains GivenName!");
		}
		for (int i = 0; i < uid.length; i++) {
			if (password.toLowerCase().contains(uid[i].toLowerCase()))
				throw new InsufficientPasswordQualityException("Password contains UID!");
		}
	}
	
	private void validateTrivial(String password) throws InsufficientPasswordQualityException {
		if (dictionaryMap == null)
			return;
		password = removeSpecialCharacter(password);
		SpellChecker spellChecker = new SpellChecker(dictionaryMap);
		// a word with digits is no dictionary word, so it is checked rather than skipped
		spellChecker.getConfiguration().setBoolean(Configuration.SPELL_IGNOREDIGITWORDS, false);
		spellChecker.addSpellCheckListener(new SpellCheckListener() {
			public void spellingError(SpellCheckEvent event) {
				// password fragments and their suggestions are not printed
				System.out.println("Misspelling found.");
			}
		});
		WordTokenizer wt = new AbstractWordTokenizer(password) {
			public void replaceWord(String word) {
			}
		};
		int i = spellChecker.checkSpelling(wt);
		// checkSpelling returns -1 when the library finds no spelling errors, which means every
		// token is a dictionary word, and such a password is rejected as trivial.
		if (i == -1)
			throw new InsufficientPasswordQualityException("Trivial Password!");
	}
	
	private void validateChangedToday(SpiritUser user) throws InsufficientPasswordQualityException {
		if (user == null)
			return;
		Date changed = user.getPwdChangedTime();
		// The check is skipped when no change time is recorded or a change is required. The
		// deprecated Date getters compare year, month and day in the JVM's default time zone.
		if (changed != null) {
			if (user.getPwdMustChange())
				return;
			Date today = new Date();
			if (changed.getYear() == today.getYear() && changed.getMonth() == today.getMonth() && changed.getDate() == today.getDate())
				throw new InsufficientPasswordQualityException("Password was already changed today!");
		}
	}
}
