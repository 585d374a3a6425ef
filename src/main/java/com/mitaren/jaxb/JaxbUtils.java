package com.mitaren.jaxb;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

/**
 * Creates JAXB (un)marshallers for a root class; the context also knows the classes of the given
 * ObjectFactory, so elements that only the factory declares are handled too.
 */
public class JaxbUtils {

	public static Unmarshaller getNewUnmarshaller(Class<?> rootClass, Object objectFactory) throws JAXBException {
		// Each call builds a new context, so every caller gets its own (un)marshaller. JAXB
		// (un)marshallers are not thread-safe.
		return JAXBContext.newInstance(rootClass, objectFactory.getClass()).createUnmarshaller();
	}

	public static Marshaller getNewMarshaller(Class<?> rootClass, Object objectFactory, boolean formattedOutput) throws JAXBException {
		Marshaller marshaller = JAXBContext.newInstance(rootClass, objectFactory.getClass()).createMarshaller();
		// true adds line breaks and indentation to the XML.
		marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, formattedOutput);
		return marshaller;
	}
}
