package com.adobe.symp15.persistence;

/**
 * Used to denote that a class should be post constructed after the constructor has finished. Gives the constructor time
 * to finish setting important class fields before the post construct is called.
 */
public interface PostConstruct {
	/**
	 * Where the method will hold all the logic you want placed here rather in the
	 * constructor. Post construct must be called explicitly.
	 */
	void postConstruct();

	/**
	 * Determine whether this object should be injected and post constructed
	 * @return if the post construct method should be called or not
	 */
	boolean shouldPostConstruct();
}
