package com.fensalor.corba.rmi.generator;

public class ArrayType extends Type
{
    public static ArrayType forArray(Class clazz)
    {
	assert(clazz.isArray());
	ArrayType type = null;

	// Fast lookup in type mapping.
	if ((type = (ArrayType) getType(clazz)) != null)
	    return type;

	// Find the root component type of this array.
	Class component = clazz;
	int dimension = 0;
	while (component.isArray()) {
	    component = component.getComponentType();
	    dimension ++;
	}

	// Doesn't have anything mapped. Create a new one.
	type = new ArrayType(clazz, Type.makeType(component), dimension);
	putType(clazz, type);
	return type;
    }

    // Returns the element type.
    public Type getElementType()
    {
	return m_element;
    }

    // Returns the array dimension.
    public int getArrayDimension()
    {
	return m_dimension;
    }

    // Returns the type code of the root component.
    public int getRootTypeCode()
    {
	return m_element.getFullTypeCode();
    }

    private ArrayType(Class clazz, Type element, int dimension)
    {
	super(clazz, 524288);
	m_element = element;
	m_dimension = dimension;

	// Generate the signature: one "[" per dimension followed by the element signature.
	String s = "";
	for (int i = 0; i < dimension; i ++)
	    s += "[";
	setSignature(s + element.getSignature());

	// Generate the IDL name.
	setIDLName(IDLNames.getArrayName(element, dimension));
    }

    protected void destroy()
    {
	super.destroy();
	if (m_element != null) {
	    m_element.destroy();
	    m_element = null;
	}
    }

    // The component type: element in array.
    private Type m_element;

    // The dimension of the array.
    // For m[][][], its dimension is 3.
    private int m_dimension;
}
