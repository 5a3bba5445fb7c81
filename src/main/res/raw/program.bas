Rem Placeholder for the bundled program
Print "Divercao Acessivel"
End
