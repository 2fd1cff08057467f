// Stand-in for FlowUpdater, which the registry does not serve: written from how App and Installer call it.
package fr.flowarg.flowupdater.download;

/**
 * The steps of an update, named as App.StepInfo names them.
 */
public enum Step {
    INTEGRATION, MOD_PACK, READ, DL_LIBS, DL_ASSETS, EXTRACT_NATIVES, MOD_LOADER, MODS, EXTERNAL_FILES, POST_EXECUTIONS, END
}
