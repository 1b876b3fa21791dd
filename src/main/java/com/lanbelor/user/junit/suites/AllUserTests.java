/*
 * Groups four JUnit 4 test classes into one suite that can be started as a single test.
 */
package com.lanbelor.user.junit.suites;

import com.lanbelor.user.junit.UserAccessTest;
import com.lanbelor.user.junit.UserCreationTest;
import com.lanbelor.user.junit.UserModificationTest;
import com.lanbelor.user.junit.UserRemoveTest;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

@RunWith(Suite.class)
@Suite.SuiteClasses({ 
	// The Suite runner executes these classes top to bottom in the order listed.
	UserCreationTest.class, 
	UserModificationTest.class, 
	UserAccessTest.class,
	UserRemoveTest.class
	})
public class AllUserTests {

}
