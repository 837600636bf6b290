package com.ixlanex.sync.syncservice.util;

import com.ixlanex.sync.Global;
import com.ixlanex.sync.model.Account;
import com.ixlanex.sync.model.Subscription;
import com.ixlanex.sync.syncservice.api.PrivateAlfrescoSubscriber;
import com.ixlanex.sync.v3.SyncException;
import com.ixlanex.sync.v3.repos.ReposSubAPI;
import com.ixlanex.sync.v3.repos.ReposSubscriber;
import com.ixlanex.sync.v3.repos.ReposSubscription;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper Class for all methods relating to Subscriptions of an account.
 */
public class SubscriptionHelper
{

  private static final Logger LOGGER = LoggerFactory.getLogger(SubscriptionHelper.class);

  private Account account;

  private PrivateAlfrescoSubscriber alfrescoSubscriber;

  /**
   * Creates a helper for the given account.
   *
   * @param account the account whose subscriptions are handled
   */
  public SubscriptionHelper(Account account)
  {
    this.account = account;
    this.alfrescoSubscriber = new PrivateAlfrescoSubscriber(account);
  }

  /**
   * Object Method: Centralized location for processing and creating the subscriptions required after user has
   * made selection changes in the UI.
   */

  public void subscribeToSelected()
  {
    LOGGER.trace("subscribeToSelected");
    // Walks every folder, selected or not; account.getFolders() holds only the previously selected
    // ones.
    for (Subscription folder : account.getAllFolders())
    {
      boolean subscribe = folder.isSelected(); // get the selected status of the user selection.

      // Fetch the server subscription ID for this subscription
      String subscriptionId = folder.getSubscriptionId();

      // Get the ID of the subscriber.
      String subscriberId = account.getSubscriberId();

      // A matching entry in getFolders() sets the ID used below even when its ID is null; only a
      // non-null ID is copied back onto the folder.
      for (Subscription s : account.getFolders())
      {
        if (s.equals(folder))
        {
          subscriptionId = s.getSubscriptionId();
          if (subscriptionId != null)
          {
            folder.setSubscriptionId(subscriptionId); // ensure this is set.
          }
        }
      }
      String path = PathConvert.alfrescoPathFromSites(folder, account.getAccountLabels());

      // ADDITION
      if (subscribe && subscriberId != null && subscriptionId == null)
      {
        LOGGER.debug("++++++++++++++++++++++ SUBSCRIBE " + path + " +++++++++++++++++++++");

        try
        {
          ReposSubscriber reposSubscriber = com.ixlanex.sync.v3.backend.Convert.toReposSubscriber(account);
          ReposSubscription reposSubscription = new ReposSubAPI(reposSubscriber.getAccount()).subscribe(reposSubscriber, path);
          subscriptionId = reposSubscription.getSubscriptionId();
          folder.setSubscriptionId(subscriptionId); // put back into same location
        }
        catch (SyncException e)
        {
          // On failure the folder keeps no ID, so while it stays selected a later call takes this
          // branch again.
          Global.getBackEnd().handleNetworkException("subscribe " + path, e);
        }
        catch (IOException e)
        {
          Global.getBackEnd().handleNetworkException("subscribe " + path, e);
        }
      }

      // REMOVAL
      else if (!subscribe && subscriberId != null && subscriptionId != null)
      {
        // Any ID the unsubscribe call sets is overwritten with null after the try, even if the
        // call failed.
        LOGGER.debug("++++++++++++++++++++++ UNSUBSCRIBE " + path + " +++++++++++++++++++++");
        try
        {
          ReposSubscriber reposSubscriber = com.ixlanex.sync.v3.backend.Convert.toReposSubscriber(account);
          ReposSubscription reposSubscription = new ReposSubscription(reposSubscriber, path, subscriptionId, folder.getGuid());
          new ReposSubAPI(reposSubscriber.getAccount()).unsubscribe(reposSubscription);
          subscriptionId = reposSubscription.getSubscriptionId();
          folder.setSubscriptionId(subscriptionId); // put back into same location
        }
        catch (SyncException e)
        {
          Global.getBackEnd().handleNetworkException("unsubscribe " + path, e);
        }
        catch (IOException e)
        {
          Global.getBackEnd().handleNetworkException("unsubscribe " + path, e);
        }

        // clear the removed subscription at the close of this try.
        folder.setSubscriptionId(null);
      }
    }

    // Pass only the selected folders on to the Account.
    account.setFolders(getSelectedFolders(account.getAllFolders()));
  }

  /**
   * Returns only Folders that are currently selected.
   *
   * @param folders the folders to filter
   * @return the selected folders
   */
  private List<Subscription> getSelectedFolders(List<Subscription> folders)
  {
    // Keeps the input order.
    List<Subscription> selectedFolders = new ArrayList<>();
    for (Subscription folder : folders)
    {
      if (folder.isSelected())
      {
        selectedFolders.add(folder);
      }
    }
    return selectedFolders;
  }
}
