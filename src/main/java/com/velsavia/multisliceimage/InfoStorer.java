package com.velsavia.multisliceimage;

import com.velsavia.image.InvalidImageException;
import com.velsavia.util.InfoList;

import java.io.IOException;

/**
 * An interface for images that store named information items (INFO fields) with the image:
 * a general list of items for the whole image, and lists for each element of each dimension
 * (e.g. for each slice or each frame).
 *
 * @see InfoList
 */
public interface InfoStorer
{
	/**
	 * Gets an INFO item from the general list of INFO items.
	 *
	 * @param name the name of the INFO field.
	 * @return the value of the INFO field, as a String.
	 * @throws InfoNotFoundException if the entry was not found.
	 */
	public String getInfo(String name)
		throws InfoNotFoundException;

	/**
	 * Gets an INFO item from the list of INFO items of an element of a dimension.
	 *
	 * @param name the name of the INFO field.
	 * @param dim the dimension to retrieve the INFO field from: 0 is most significant.
	 * @param element the element of the given dimension to get the info from.
	 * @return the value of the INFO field, as a String.
	 * @throws InfoNotFoundException if the entry was not found.
	 */
	public String getInfo(String name,
						  int dim,
						  int element)
		throws InfoNotFoundException;

	/**
	 * Gets an INFO item from the list of INFO items of a slice.
	 *
	 * @param name the name of the INFO field.
	 * @param slice the slice to retrieve the INFO field from: 0 is first slice.
	 * @return the value of the INFO field, as a String.
	 * @throws InfoNotFoundException if the entry was not found.
	 */
	public String getSliceInfo(String name,
							   int slice)
		throws InfoNotFoundException;

	/**
	 * Gets an INFO item from the list of INFO items of a frame.
	 *
	 * @param name the name of the INFO field.
	 * @param frame the frame to retrieve the INFO field from: 0 is first frame.
	 * @return the value of the INFO field, as a String.
	 * @throws InfoNotFoundException if the entry was not found.
	 */
	public String getFrameInfo(String name,
							   int frame)
		throws InfoNotFoundException;

	/**
	 * Puts an integer INFO item into the general list of INFO items.
	 *
	 * @param name the name of the INFO field.
	 * @param value the value of the INFO field.
	 * @throws IOException if the image information cannot be changed.
	 */
	public void putInfo(String name,
						int value)
		throws IOException;

	/**
	 * Puts a float INFO item into the general list of INFO items.
	 *
	 * @param name the name of the INFO field.
	 * @param value the value of the INFO field.
	 * @throws IOException if the image information cannot be changed.
	 */
	public void putInfo(String name,
						float value)
		throws IOException;

	/**
	 * Puts a String INFO item into the general list of INFO items.
	 *
	 * @param name the name of the INFO field.
	 * @param value the value of the INFO field.
	 * @throws IOException if the image information cannot be changed.
	 */
	public void putInfo(String name,
						String value)
		throws IOException;

	/**
	 * Puts an integer INFO item into the list of INFO items of an element of a dimension.
	 *
	 * @param name the name of the INFO field.
	 * @param value the value of the INFO field.
	 * @param dim the dimension to put the INFO field into: 0 is most significant.
	 * @param element the element of the given dimension to put the info to.
	 * @throws IOException if the image information cannot be changed.
	 */
	public void putInfo(String name,
						int value,
						int dim,
						int element)
		throws IOException;

	/**
	 * Puts a float INFO item into the list of INFO items of an element of a dimension.
	 *
	 * @param name the name of the INFO field.
	 * @param value the value of the INFO field.
	 * @param dim the dimension to put the INFO field into: 0 is most significant.
	 * @param element the element of the given dimension to put the info to.
	 * @throws IOException if the image information cannot be changed.
	 */
	public void putInfo(String name,
						float value,
						int dim,
						int element)
		throws IOException;

	/**
	 * Puts a String INFO item into the list of INFO items of an element of a dimension.
	 *
	 * @param name the name of the INFO field.
	 * @param value the value of the INFO field.
	 * @param dim the dimension to put the INFO field into: 0 is most significant.
	 * @param element the element of the given dimension to put the info to.
	 * @throws IOException if the image information cannot be changed.
	 */
	public void putInfo(String name,
						String value,
						int dim,
						int element)
		throws IOException;

	/**
	 * Puts the items of an InfoList into the list of INFO items of a slice.
	 *
	 * @param info the list of info items.
	 * @param slice the slice to put the INFO items into: 0 is the first slice.
	 * @throws IOException if the image information cannot be changed.
	 */
	public void putSliceInfo(InfoList info,
							 int slice)
		throws IOException;

	/**
	 * Puts the items of an InfoList into the list of INFO items of a frame.
	 *
	 * @param info the list of info items.
	 * @param frame the frame to put the INFO items into: 0 is the first frame.
	 * @throws IOException if the image information cannot be changed.
	 */
	public void putFrameInfo(InfoList info,
							 int frame)
		throws IOException;

	/**
	 * Puts a String INFO item into the list of INFO items of a slice.
	 *
	 * @param name the name of the INFO field.
	 * @param value the value of the INFO field.
	 * @param slice the slice to put the INFO field into: 0 is the first slice.
	 * @throws IOException if the image information cannot be changed.
	 */
	public void putSliceInfo(String name,
							 String value,
							 int slice)
		throws IOException;

	/**
	 * Puts a String INFO item into the list of INFO items of a frame.
	 *
	 * @param name the name of the INFO field.
	 * @param value the value of the INFO field.
	 * @param frame the frame to put the INFO field into: 0 is the first frame.
	 * @throws IOException if the image information cannot be changed.
	 */
	public void putFrameInfo(String name,
							 String value,
							 int frame)
		throws IOException;

	/**
	 * Removes an item from the general list of INFO items.
	 *
	 * @param name the name of the INFO item to be removed.
	 * @throws IOException if the image information cannot be changed.
	 */
	public void removeInfo(String name)
		throws IOException;

	/**
	 * Removes an item from the list of INFO items of an element of a dimension.
	 *
	 * @param name the name of the INFO item to be removed.
	 * @param dim the dimension to remove the INFO field from: 0 is most significant.
	 * @param element the element of the given dimension to remove the info from.
	 * @throws IOException if the image information cannot be changed.
	 */
	public void removeInfo(String name,
						   int dim,
						   int element)
		throws IOException;

	/**
	 * Gets the general INFO list of this image.
	 *
	 * @return the general INFO list.
	 */
	public InfoList getInfoList();

	/**
	 * Gets the INFO list of an element of a dimension.
	 *
	 * @param dim the dimension.
	 * @param element the element.
	 * @return the INFO list of that element.
	 */
	public InfoList getInfoList(int dim,
								int element);

	/**
	 * Gets the INFO list of a slice.
	 *
	 * @param slice the slice whose INFO list to retrieve.
	 * @return the INFO list of that slice.
	 */
	public InfoList getSliceInfoList(int slice);

	/**
	 * Gets the INFO list of a frame.
	 *
	 * @param frame the frame whose INFO list to retrieve.
	 * @return the INFO list of that frame.
	 */
	public InfoList getFrameInfoList(int frame);

	/**
	 * Sets the general INFO list of this image.
	 *
	 * @param info the general INFO list.
	 * @throws IOException if the image information cannot be changed.
	 */
	public void setInfoList(InfoList info)
		throws IOException;

	/**
	 * Sets the INFO list of an element of a dimension.
	 *
	 * @param info the INFO list.
	 * @param dim the dimension.
	 * @param element the element of the dimension.
	 * @throws IOException if the image information cannot be changed.
	 */
	public void setInfoList(InfoList info,
							int dim,
							int element)
		throws IOException;

	/**
	 * Sets the INFO list of a slice.
	 *
	 * @param info the INFO list.
	 * @param slice the index of the slice.
	 * @throws IOException if the image information cannot be changed.
	 */
	public void setSliceInfoList(InfoList info,
								 int slice)
		throws IOException;

	/**
	 * Sets the INFO list of a frame.
	 *
	 * @param info the INFO list.
	 * @param frame the index of the frame.
	 * @throws IOException if the image information cannot be changed.
	 */
	public void setFrameInfoList(InfoList info,
								 int frame)
		throws IOException;

	/**
	 * Appends an InfoList to the general INFO list.
	 *
	 * @param info the INFO items to append.
	 * @throws IOException if the image information cannot be changed.
	 */
	public void appendInfoList(InfoList info)
		throws IOException;

	/**
	 * Appends an InfoList to the INFO list of an element of a dimension.
	 *
	 * @param info the INFO items to append.
	 * @param dim the dimension.
	 * @param element the element of the dimension.
	 * @throws InvalidImageException if the image information cannot be changed.
	 */
	public void appendInfoList(InfoList info,
							   int dim,
							   int element)
		throws InvalidImageException;

}
