package com.ralvavan.afdptemplatenextgen.controller.interfaces;

import com.ralvavan.afdptemplatenextgen.controller.LibraryInitController;

/**
 * Loads the titles of the library and tells which view the library shows
 */
public interface LibraryInitControllerInterface {

    void initializeLibrary(LibraryInitController.OnLibraryInitializedListener listener);
}
