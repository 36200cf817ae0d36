/*
 * Reads every appdata_files row on a RunnableTask: the constructor takes the DAO from the
 * OptionsDatabase singleton, and doRun fills the list that getEntities returns, which is null
 * until doRun has finished.
 */
package yo.lib.model.appdata;

import java.util.List;

import rs.lib.mp.file.RunnableTask;

import yo.lib.model.database.OptionsDatabase;

public class LoadAppdataFileEntities extends RunnableTask {
    private final AppdataDao myDao;
    private List<AppdataFileEntity> myEntities;

    public LoadAppdataFileEntities() {
        myDao = OptionsDatabase.geti().appdataDao();
    }

    @Override
    protected void doRun() {
        myEntities = myDao.getAllFileEntities();
    }

    public List<AppdataFileEntity> getEntities() {
        return myEntities;
    }
}
