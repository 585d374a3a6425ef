package com.mitaren.msfilt.entities;

import java.util.HashMap;
import java.util.Map;

import javax.script.Bindings;
import javax.script.ScriptEngine;
import javax.script.ScriptException;

import syvara.core.entities.AnnotatedFeatureCoordinate;

/**
 * The values of one peptide identification of one MS/MS feature that an FP criteria expression
 * may test: sequence, charge, mz, rt (seconds), nrProteins and scores, a map from each MS2 search
 * score's and statistical measure's name and type to its value (numbers where they are numeric).
 */
public class PeptideDetails {

	private String sequence;
	private int charge;
	private double mz;
	private double rt;
	private int nrProteins;
	private Map<String, Object> scores = new HashMap<String, Object>();

	public PeptideDetails(AnnotatedFeatureCoordinate feature, AnnotatedFeatureCoordinate.Ppid ppid) {
		sequence = ppid.peptideSequence;
		charge = feature.getChargeState();
		mz = feature.mz;
		rt = feature.rt;
		nrProteins = ppid.proteins.size();
		for (AnnotatedFeatureCoordinate.Ms2SearchScore score : ppid.ms2SearchScores) addScore(score);
		for (AnnotatedFeatureCoordinate.Ms2SearchScore score : ppid.ms2SearchStatisticalMeasures) addScore(score);
	}

	private void addScore(AnnotatedFeatureCoordinate.Ms2SearchScore score) {
		Object value = score.value;
		try {
			// Numeric text becomes a Double so expressions compare numbers. A null value stays
			// null, because parseDouble throws NullPointerException on null.
			value = Double.parseDouble(score.value);
		} catch (NumberFormatException | NullPointerException e) {
			// not a number: kept as text
		}
		// Stored under its name, and also under its type where that is not empty. On a clash the
		// later entry wins, so measures, added after scores, override scores.
		scores.put(score.name, value);
		if (score.getType().length() > 0) scores.put(score.getType(), value);
	}

	/**
	 * "FP" where the expression is true, "TP" where it is false; an expression that does not parse
	 * or gives no boolean throws with the expression in its message.
	 */
	public String getClassification(String expression, ScriptEngine engine) {
		// Fresh bindings on each call, so one peptide's values never carry over to the next.
		Bindings bindings = engine.createBindings();
		bindings.put("sequence", sequence);
		bindings.put("charge", charge);
		bindings.put("mz", mz);
		bindings.put("rt", rt);
		bindings.put("nrProteins", nrProteins);
		bindings.put("scores", scores);
		Object result;
		try {
			result = engine.eval(expression, bindings);
		} catch (ScriptException e) {
			throw new RuntimeException("FP criteria expression [" + expression + "] failed: " + e.getMessage(), e);
		}
		// A null result, as from an undefined value, throws as well.
		if (!(result instanceof Boolean)) {
			throw new RuntimeException("FP criteria expression [" + expression + "] gives no boolean but " + result);
		}
		return (Boolean) result ? "FP" : "TP";
	}
}
