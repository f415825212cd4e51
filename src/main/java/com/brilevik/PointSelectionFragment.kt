/*
 * Shows the saved points in a searchable list and sends row actions back to the hosting
 * MainActivity. The unfiltered list from PointManager is kept in allPoints. Every search edit and
 * every refresh filters it by the current query and passes the result to the adapter. Deleting
 * goes through a confirmation dialog, then PointManager, then a reload that reapplies the search
 * text. The reload in onResume relies on the views and adapter that onCreateView sets up, and the
 * fragment lifecycle runs onCreateView first.
 */
package com.brilevik

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class PointSelectionFragment : Fragment() {

    // Инициализация переменных для компонентов интерфейса
    private lateinit var searchEditText: EditText
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: PointsAdapter
    /**
     * filterPoints always reads from this field, so new data reaches the list only by replacing
     * it, as refreshPointsList does.
     */
    private var allPoints: List<MushroomPoint> = emptyList() // Исходный список точек для фильтрации
    private lateinit var btnBack: ImageButton // Кнопка возврата на главный экран

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // При создании представления инициализация интерфейса и загрузка данных
        val view = inflater.inflate(R.layout.fragment_point_selection, container, false)

        // Инициализация компонентов интерфейса
        searchEditText = view.findViewById(R.id.et_search)
        recyclerView = view.findViewById(R.id.rv_points)
        btnBack = view.findViewById(R.id.btn_back)

        // Получение списка точек и настройка RecyclerView для отображения этих точек
        allPoints = PointManager.getPoints()
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        // The adapter starts with the whole list, which matches the empty search field.
        adapter = PointsAdapter(
            allPoints,
            onPointClick = { point -> (activity as MainActivity).startNavigation(point) },
            onDeletePoint = { point -> showDeleteDialog(point) },
            onEditPoint = { point -> showPointEditor(point) }
        )
        recyclerView.adapter = adapter

        setupSearch() // Настройка функции поиска

        // Обработка нажатия на кнопку возврата для перехода на главный экран
        btnBack.setOnClickListener { (activity as MainActivity).navigateToHome() }

        // Если список точек пуст, выводим сообщение об отсутствии точек
        if (allPoints.isEmpty()) {
            Toast.makeText(requireContext(), getString(R.string.no_points), Toast.LENGTH_SHORT).show()
        }

        return view
    }

    private fun setupSearch() {
        // Настройка слушателя изменения текста в строке поиска для фильтрации списка точек
        searchEditText.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Null text counts as an empty query, which shows every point.
                filterPoints(s?.toString() ?: "")
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable?) {}
        })
    }

    private fun filterPoints(query: String) {
        // Фильтрация точек по имени, если запрос пустой выводим все точки
        val filteredPoints = if (query.isBlank()) {
            allPoints
        } else {
            // The match is a case-insensitive substring of the name, so "oak" matches "Old Oak
            // Grove".
            allPoints.filter { it.name.contains(query, ignoreCase = true) }
        }
        adapter.updatePoints(filteredPoints)

        // Сообщение, если ничего не найдено
        if (filteredPoints.isEmpty() && query.isNotBlank()) {
            Toast.makeText(requireContext(), getString(R.string.nothing_found), Toast.LENGTH_SHORT).show()
        }
    }

    private fun showPointEditor(point: MushroomPoint) {
        val editor = PointEditorFragment.newInstance(point)
        (activity as MainActivity).showPointEditorFragment(editor)
    }

    private fun showDeleteDialog(point: MushroomPoint) {
        // Plain TextViews serve as title and message so both take the theme's ngTextColor; the
        // padding values are in pixels.
        val title = TextView(requireContext()).apply {
            text = getString(R.string.delete_point_title)
            setTextColor(requireContext().themeColor(R.attr.ngTextColor))
            textSize = 18f
            setPadding(50, 50, 50, 20)
        }

        val message = TextView(requireContext()).apply {
            text = getString(R.string.delete_point_message, point.name)
            setTextColor(requireContext().themeColor(R.attr.ngTextColor))
            textSize = 16f
            setPadding(50, 0, 50, 20)
        }

        val dialog = appDialog(requireContext())
            .setCustomTitle(title)
            .setView(message)
            .setPositiveButton(getString(R.string.delete), null)
            .setNegativeButton(getString(R.string.cancel), null)
            .create()

        // getButton returns the buttons only after show, so the colours and the delete handler
        // must be set after this call.
        dialog.show()

        val positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        val negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)

        positiveButton.setTextColor(ContextCompat.getColor(requireContext(), R.color.nggreen_primary))
        negativeButton.setTextColor(ContextCompat.getColor(requireContext(), R.color.nggreen_primary))

        // This listener replaces the builder's auto-dismiss for the positive button, so dismiss is
        // called explicitly after deleting.
        positiveButton.setOnClickListener {
            deletePoint(point)
            dialog.dismiss()
        }
    }

    private fun deletePoint(point: MushroomPoint) {
        // If the write fails, the list is not reloaded and a long error toast is shown instead.
        if (!PointManager.deletePoint(requireContext(), point)) {
            Toast.makeText(requireContext(), getString(R.string.storage_write_error), Toast.LENGTH_LONG).show()
            return
        }
        Toast.makeText(
            requireContext(),
            "${getString(R.string.point_deleted)}: ${PointManager.getBaseName(point)}",
            Toast.LENGTH_SHORT
        ).show()
        refreshPointsList() // Обновляем список точек после удаления
    }

    private fun refreshPointsList() {
        // Обновление списка точек (например, после удаления или изменения)
        allPoints = PointManager.getPoints()
        // Reapplying the current search text keeps the user's filter; deleting one of two rows
        // matching "oak" leaves one row shown.
        filterPoints(searchEditText.text.toString())
        if (allPoints.isEmpty()) {
            Toast.makeText(requireContext(), getString(R.string.no_points), Toast.LENGTH_SHORT).show()
        }
    }

    override fun onResume() {
        super.onResume()
        // This picks up any changes made to the stored points while this screen was not resumed.
        refreshPointsList() // Обновление списка точек при возвращении на экран
    }
}
