package com.velsavia.dynamic;

import com.velsavia.util.InvalidArgumentException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A named contrast vector of a {@link GLM}: one weight for each correlate. The GLM makes a T and
 * a p map for the weighted sum of the correlate betas.
 */
class GLMContrastVector
{
    /**
     * The name of the contrast.
     */
    private final String name;

    /**
     * The weight of each correlate.
     */
    private final float[] weights;

    /**
     * Constructs a contrast vector.
     *
     * @param name    the name of the contrast.
     * @param weights the weight of each correlate.
     * @throws InvalidArgumentException if the name is empty or there are no weights.
     */
    GLMContrastVector(final String name, final float[] weights)
            throws InvalidArgumentException
    {
        if (name == null || name.trim().isEmpty())
            throw new InvalidArgumentException("contrast vector name must be specified");
        if (weights == null || weights.length == 0)
            throw new InvalidArgumentException("no weights specified for contrast vector " + name);
        this.name = name;
        this.weights = weights;
    }

    /**
     * Gets the name of the contrast.
     */
    String getName()
    {
        return this.name;
    }

    /**
     * Gets the weight of each correlate.
     */
    float[] getWeights()
    {
        return this.weights;
    }

    /**
     * Gets an XML DOM element holding a set of contrast vectors, as read by {@link GLMSpec}: each
     * contrast vector has a name and a comma-separated list of weights.
     *
     * @param contrastVectors the contrast vectors.
     * @param doc             the XML DOM Document being created.
     * @return the ContrastVectors element.
     */
    static Element getContrastsElement(final GLMContrastVector[] contrastVectors, final Document doc)
    {
        final Element contrastsElement = doc.createElement(GLMSpec.CONTRAST_VECTORS_ELEMENT_NAME);
        for (final GLMContrastVector contrastVector : contrastVectors)
        {
            final Element contrastElement = doc.createElement(GLMSpec.CONTRAST_VECTOR_ELEMENT_NAME);
            final Element nameElement = doc.createElement(GLMSpec.NAME_NAME);
            nameElement.setTextContent(contrastVector.name);
            contrastElement.appendChild(nameElement);
            final StringBuilder weightsStr = new StringBuilder();
            for (int i = 0; i < contrastVector.weights.length; i++)
            {
                if (i > 0)
                    weightsStr.append(',');
                weightsStr.append(Float.toString(contrastVector.weights[i]));
            }
            contrastElement.setAttribute(GLMSpec.CONTRAST_WEIGHTS_ATTRIBUTE_NAME, weightsStr.toString());
            contrastsElement.appendChild(contrastElement);
        }
        return contrastsElement;
    }

} // class GLMContrastVector
