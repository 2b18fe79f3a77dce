package com.aldenor.orpheodroidcontroller.download.bg;

import android.content.Context;

import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;

/**
 * Builds and reorders the shared download queue for a tour, a stop, an application or a single
 * asset.
 */
public interface IDownloadProcess {
    /**
     * Initialise la liste des assets de la liste avec les éléments nécessaires
     * @param selectedTour
     * @param asset
     */
    void initializePriorityQueue(IDataPersistence dm, Tour selectedTour, Asset asset);

    /**Définit les assets du hautes priorités nécessaires à la constitution du tour
     * @param selectedTour = tour d'appartenance
     * @return Number of required assets for the current Tour
     */
    int defineRequiredTourAssets( IDataPersistence dm, Tour selectedTour, String vidStopRoot, int vDepth);

    /**Mettre à jour le state des assets du tour en prenant en compte les nouvelles méta-data
     * @param selectedTour = tour d'appartenance
     * @param selectedStop = stop en cours qui vient d'être téléchargé
     */
    void defineRequiredTourAssetsState(IDataPersistence dm, Tour selectedTour, Stop selectedStop);//TODO implementer le cas où l'on doit aller chercher les data

    /**
     * Implémenter la modification de la priority de la queue pour les assets désormais nécessaires au téléchargement pour la constitution du tour
     * @param dm
     * @param selectedTour = Tour en cours de téléchargement
     * @param selectedStop = stop qui vient d'être mis à jour
     * @return Le nombre d'assets requit en immédiate dans le nouveau Stop
     */
    int defineRequiredStopAssets(IDataPersistence dm, Tour selectedTour, Stop selectedStop);

    /**
     * Implémenter les changements dans la queue des nouvelles priorités pour l'asset en cours de téléchargement
     * @param asset = asset en cours de téléchargement
     * @param selectedStop = stop qui vient d'être mis à jour
     */
    void defineSpecificAsset(Context vContext, Stop selectedStop, Asset asset, IDataPersistence dm);//TODO implementer le cas où l'on doit aller chercher les data

    /**
     * In DownloadProcess, returns 0 when the stop or its asset refs are null, otherwise the stop's
     * immediately required count.
     */
    int sortStopAssets(Context vContext,Tour selectedTour, Stop selectedStop, IDataPersistence dm);

    /**
     * In DownloadProcess, the result is always 1.
     */
    int sortAnAsset(Context vContext, Stop selectedStop,  Asset asset, IDataPersistence dm);

    /**
     * In DownloadProcess, returns 0 when the tour or its asset list is null. Otherwise it counts
     * asset refs of the root stop and two levels of its children.
     */
    int sortTourAssets(Context vContext, Tour selectedTour, IDataPersistence dm);

    /**
     * In DownloadProcess, returns the size of the application's asset list, or 0 when it is null.
     */
    int sortApplicationAssets(Context vContext, Application selectedApp, IDataPersistence dm);

}
