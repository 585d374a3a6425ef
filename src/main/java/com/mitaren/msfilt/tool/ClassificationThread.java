/*
 * Filters peptide annotations on one slice of MS2 features in its own thread: each annotation's
 * classification is evaluated against the criteria expression, annotations judged "FP" are removed
 * from the feature and counted, and features left empty are collected. The caller should let the
 * thread finish, then check succeeded() before reading getResult() and getNrFilteredOutIds().
 */
package com.mitaren.msfilt.tool;

import com.mitaren.general.JavaScriptEngine;
import com.mitaren.msfilt.entities.PeptideDetails;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.script.ScriptEngine;

import syvara.core.entities.AnnotatedFeatureCoordinate;
import syvara.core.entities.AnnotatedFeatureCoordinate.Ppid;

public class ClassificationThread extends Thread
{
    /**
     * An empty string means no error, and succeeded() relies on that.
     */
    private String threadError = "";
    private List<AnnotatedFeatureCoordinate> ms2FeaturesForThread;
    private Map<AnnotatedFeatureCoordinate, Map<String, PeptideDetails>> identificationsMap;
    private String fpCriteriaExpressionForIds;
    private List<AnnotatedFeatureCoordinate> ms2FeaturesToRemove = new ArrayList<AnnotatedFeatureCoordinate>();
    private int nrFilteredOutIds = 0;

    public ClassificationThread(List<AnnotatedFeatureCoordinate> ms2FeaturesForThread, Map<AnnotatedFeatureCoordinate, Map<String, PeptideDetails>> identificationsMap, String fpCriteriaExpressionForIds)
    {
        this.ms2FeaturesForThread = ms2FeaturesForThread;
        this.identificationsMap = identificationsMap;
        this.fpCriteriaExpressionForIds = fpCriteriaExpressionForIds;
    }

    public void run()
    {
        // The engine is created once and reused for every annotation in this slice.
        ScriptEngine engine = JavaScriptEngine.getNewScriptEngineInstanceForThread();
        for (int i=0; i<ms2FeaturesForThread.size(); i++)
        {
            AnnotatedFeatureCoordinate ms2Feature = ms2FeaturesForThread.get(i);
            try
            {
                // Annotations are gathered here and removed after the loop, because removing them
                // while iterating could break the for-each.
                List<Ppid> annotationsToRemove = new ArrayList<Ppid>();
                for (Ppid annotation : ms2Feature.getAnnotations())
                {
                    // Both the feature and its peptide sequence must be in the map; a missing
                    // entry throws and ends the thread with an error.
                    if (identificationsMap.get(ms2Feature).get(annotation.peptideSequence).getClassification(fpCriteriaExpressionForIds, engine).equals("FP"))
                    {
                        annotationsToRemove.add(annotation);
                    }
                }
                ms2Feature.getAnnotations().removeAll(annotationsToRemove);
                nrFilteredOutIds += annotationsToRemove.size();
                // Features left without any annotation are collected for removal
                if (ms2Feature.getAnnotations().size() == 0)
                {
                    ms2FeaturesToRemove.add(ms2Feature);
                }
            }
            catch(Exception ex)
            {
                // Falls back to toString() so the error is never empty and succeeded() returns
                // false. Features already processed keep their removals.
                threadError = ex.getMessage() != null ? ex.getMessage() : ex.toString();
                return;
            }
        }
    }

    public boolean succeeded()
    {
        return threadError.length() == 0;
    }

    public String getError()
    {
        return "Error processing classification " + ". Error details: " + threadError;
    }

    public List<AnnotatedFeatureCoordinate> getResult()
    {
        return ms2FeaturesToRemove;
    }

    public int getNrFilteredOutIds()
    {
        return nrFilteredOutIds;
    }
}
