/*
 * Fetches the showcase from the shared repository when run; getShowcase returns null until doRun
 * has stored a result.
 */
package yo.lib.model.landscape.cache;

import rs.lib.mp.file.RunnableTask;

import yo.lib.model.repository.YoRepository;

public class ShowcaseRequestTask extends RunnableTask {
  private Showcase myShowcase;

  public ShowcaseRequestTask() {
    super();
  }

  @Override
  protected void doRun() {
    myShowcase = YoRepository.geti().getShowcaseRepository().retrieveShowcase();
  }

  public Showcase getShowcase() {
    return myShowcase;
  }

}
